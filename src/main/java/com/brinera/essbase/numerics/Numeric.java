/*
 * Computes distances or similarities between two double vectors for PMML-style comparison
 * settings. setFeature fills one of three slots by name: a per-coordinate Distance (absolute
 * difference by default), a Measure that folds those per-coordinate values into one number, or a
 * Match that counts zero and non-zero agreements. measure(v1, v2) uses the Measure if one is set,
 * otherwise the Match, otherwise it returns NaN. Because the CityBlock and Minkovski constructors
 * reset the Distance to AbsDiff, a "gaussSim" choice only survives if it is set after them.
 */
package com.brinera.essbase.numerics;

import com.brinera.essbase.util.Pmml;

public class Numeric implements Pmml {
	Distance m_distance = new AbsDiff(); // PMML's default compare function
	Measure m_measure;
	Match m_match;
	
	public void setFeature(String feature) {
		// Each call replaces only one slot, and an unknown name throws, so a Measure and a Match
		// can both be set, with the Measure taking precedence.
		if (feature.equals("squaredEuclidean"))
			m_measure = new SquareEuclid();
		else if (feature.equals("euclidean") )
			m_measure = new Euclid();
		else if (feature.equals("chebychev") )
			m_measure = new Chebyshev();
		else if (feature.equals("cityBlock") )
			m_measure = new CityBlock();
		else if (feature.equals("simpleMatching") )
			m_match = new SimpleMatch();
		else if (feature.equals("jaccard") )
			m_match = new Jaccard();
		else if (feature.equals("tanimoto") )
			m_match = new Tanimoto();		
		else if (feature.equals("absDiff") )
			m_distance = new AbsDiff();
		else if (feature.equals("delta") )
			m_distance = new Delta();
		else if (feature.equals("equal") )
			m_distance = new Equal();
		else
			throw new RuntimeException("Unsupported numeric feature : " + feature);
	}

	public void setFeature(String feature, double param) {
		// The param is the half-similarity scale for gaussSim and the exponent for minkovsky.
		if (feature.equals("gaussSim"))
			m_distance = new GaussSim(param);
		else if (feature.equals("minkovsky") )
			m_measure = new Minkovski(param);
		else	
			throw new RuntimeException("Unsupported numeric feature : " + feature);
	}

	/*
	 * Comparison measures
	 * 
	 */
	static class AbsDiff implements Distance {
		public double distance(double v1, double v2) {
			return Math.abs(v1-v2);
		}
	}
	
	class GaussSim implements Distance {
		double m_param;
		
		GaussSim(double param) {
			m_param = param; 
		} 
		
		public double distance(double v1, double v2) {
			// The result is 1 for equal values and 0.5 when the gap equals m_param; for example,
			// param 2 with values 1 and 3 gives dist 1 and exp(-ln 2) = 0.5.
			double dist = Math.abs(v1-v2) / m_param;
			return Math.exp(-Math.log(2.0) * dist * dist);
		}
	}

	static class Delta implements Distance {
		public double distance(double v1, double v2) {
			return (v1 == v2)? 0.0 : 1.0;
		}
	}
	
	static class Equal implements Distance {
		public double distance(double v1, double v2) {
			// Unlike Delta, this returns a similarity: 1 on a match and 0 otherwise.
			return (v1 == v2)? 1.0: 0.0;
		}
	}
	
	static class SquareEuclid implements Measure {
		public double measure(double[] d) {
			double sum = 0.0;
			// Only this measure treats NaN entries as zero.
			for (int i=0; i< d.length; i++)
				sum += Double.isNaN(d[i])? 0.0 : d[i] * d[i]; 
			return sum;
		}
	}
	
	static class Euclid implements Measure {
		public double measure(double[] d) {
			double sum = 0.0;
			for (int i=0; i< d.length; i++)
				sum += d[i] * d[i]; 
			return Math.sqrt(sum);
		}
	}
	
	static class Chebyshev implements Measure {
		public double measure(double[] d) {
			double sum = 0.0;
			for (int i=0; i< d.length; i++)
				if (sum < Math.abs(d[i]))
					sum = Math.abs(d[i]); 
			return sum;
		}
	}
	
	class CityBlock implements Measure {
		CityBlock() {
			// This constructor overwrites any per-coordinate distance that was chosen earlier.
			m_distance = new AbsDiff();
		}
		
		public double measure(double[] d) {
			double sum = 0.0;
			for (int i=0; i< d.length; i++)
				sum += Math.abs(d[i]); 
			return sum;
		}
	}
	
	class Minkovski implements Measure {
		double m_param;
		
		Minkovski(double param) {
			m_param = param;
			m_distance = new AbsDiff();
		}
		
		public double measure(double[] d) {
			double pwr = 1.0 / m_param;
			double sum = 0.0;
			// For example, param 3 and d {1, 2} give sum 9 and 9^(1/3) ≈ 2.08.
			for (int i=0; i< d.length; i++)
				sum += Math.pow(d[i], m_param); 
			return Math.pow(sum, pwr);
		}
	}
	
	public double measure(double[]v1, double[]v2) {
		if ( m_measure != null ) {
			double[] dist = new double[v1.length];
			// Arrays of different lengths give NaN instead of being compared.
			if (v1.length != v2.length) return Double.NaN;
			for (int i=0; i<dist.length; i++)
				dist[i] = m_distance.distance(v1[i], v2[i]);
			return m_measure.measure(dist);
		} else if (m_match != null) {
			return m_match.measure(v1, v2);
		} else
			return Double.NaN;
	}

	static int and(double[]v1, double[]v2) {
		
		int p = 0;
		// The loop runs over v1's length, so v2 must be at least that long.
		for (int i=0; i<v1.length; i++)
			p += (v1[i]!=0 && v2[i]!=0)? 1 : 0;
		return p;
	}
	
	static int none(double[]v1, double[]v2) {
		
		int p = 0;
		for (int i=0; i<v1.length; i++)
			p += (v1[i]==0 && v2[i]==0)? 1 : 0;
		return p;
	}
	
	static int xor(double[]v1, double[]v2) {
		
		int p = 0;
		for (int i=0; i<v1.length; i++)
			p += ((v1[i]!=0 && v2[i]==0) || (v1[i]==0 && v2[i]!=0))? 1 : 0;
		return p;
	}
	
	static class SimpleMatch implements Match {
		public double measure(double[]v1, double[]v2) {
			int n1 = and(v1, v2);
			int n0 = none(v1, v2);
			// For v1 {1,0,1,0} and v2 {1,1,0,0}, n1 = 1, n0 = 1 and xor = 2, giving 0.5; empty
			// vectors give 0/0, which is NaN.
			return (n1 + n0) / (double)(n1 + n0 + xor(v1, v2));
		}
	}
	
	static class Jaccard implements Match {
		public double measure(double[]v1, double[]v2) {
			int n1 = and(v1, v2);
			// Positions where both are zero are ignored, so all-zero vectors give NaN.
			return n1 / (double)(n1 + xor(v1, v2));
		}
	}

	static class Tanimoto implements Match {
		public double measure(double[]v1, double[]v2) {
			int n1 = and(v1, v2);
			int n0 = none(v1, v2);
			// Mismatches are weighted twice, so the example above gives 2/6 ≈ 0.33.
			return (n1 + n0) / (double)(n1 + n0 + 2 * xor(v1, v2));
		}
	}
}
