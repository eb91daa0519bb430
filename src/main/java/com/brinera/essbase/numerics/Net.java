package com.brinera.essbase.numerics;

import com.brinera.essbase.util.Pmml;
import com.brinera.essbase.util.Util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

/**
  *
  * An implementation of a class that simulates a feed-forward neural net.
  *
  * @see com.brinera.essbase.util.Pmml
  */

public class Net implements Pmml, DFunction {
	
	static final double GUARD = 6;

	Random m_random;
	// the activation function
	DFunction1 m_activation;
	// the number of inputs an outputs of each layer
	int[] m_unitCounts;
	// the inputs and derivatives for each activation
	double[][] m_units;
	double[][] m_derivs;
	//the neuron weight storge
	double[][][] m_neurons;
	// the training data
	double[][] m_ins;
	double[][] m_outs;
	//the data dimension
	int m_dim;
	// an output flag
	boolean m_activeOut = false;
	int m_funcs, m_grads;
	
	public void setFeature(String inFunction) {
		if (inFunction.equals("identity")) {
			m_activation = new Identity();
		} else if (inFunction.equals("logistic")) {
			m_activation = new Logistic();
		} else if (inFunction.equals("Elliott")) {
			m_activation = new Elliott();
		} else if (inFunction.equals("tanh")) {
			m_activation = new Tanh();
		} else if (inFunction.equals("exponential")) {
			m_activation = new Exponential();
		} else if (inFunction.equals("reciprocal")) {
			m_activation = new Reciprocal();
		} else if (inFunction.equals("square")) {
			m_activation = new Square();
		} else if (inFunction.equals("Gauss")) {
			m_activation = new Gauss();
		} else if (inFunction.equals("sine")) {
			m_activation = new Sine();
		} else if (inFunction.equals("arctan")) {
			m_activation = new Arctan();
		} else {
			throw new RuntimeException("Unsupported activation: " + inFunction);
		}
	}
	
	public Net(int[] inUnits) {
		this("logistic", inUnits, 0);
	}
	
	public Net(String inFunction, int[] inUnits) {
		this(inFunction, inUnits, 0);
	}
	
	public Net(String inFunction, int[] inUnits, long inSeed) {
		setFeature(inFunction);
		// A seed of zero or less gives an unseeded Random, so runs are not repeatable.
		if (inSeed <= 0) {
			m_random = new Random();
		} else m_random = new Random(inSeed);
		// Layer i maps inUnits[i] inputs to inUnits[i+1] units, and each unit also carries one
		// bias weight. For {2,3,1}, m_dim is 3*(1+2) + 1*(1+3) = 13.
		int layers = inUnits.length - 1;
		//allocate space
		m_units = new double[layers][];
		m_neurons = new double[layers][][];
		for (int i = 0; i < layers; i++)
			m_units[i] = new double[inUnits[i+1]];
		m_dim = 0;
		for (int i = 0; i < layers; i++) {
			int dim = inUnits[i+1]*(1 + inUnits[i]);
			m_neurons[i] = new double[inUnits[i+1]][1 + inUnits[i]];
			m_dim += dim;
		}
	}

	/**
	 * The outer array is copied, but the layer matrices are shared with inData. The layer count is
	 * inData.length, and each layer must have at least one neuron, because inData[i][0] is read.
	 */
	public Net(String inFunction, double[][][] inData) {
		//copies the structure of inData 
		setFeature(inFunction);
		m_random = new Random(1);
		int layers = inData.length;
		m_units = new double[layers][];
		m_neurons = inData.clone();
		m_dim = 0;
		for (int i = 0; i < layers; i++) {
			m_units[i] = new double[inData[i].length];
			m_dim += inData[i].length*inData[i][0].length;
		}
	}

	public int dim() {
		return m_dim;
	}
	
	public void flagOut(boolean inFlag) {
		m_activeOut = inFlag;
	}
	
	/**
	 * Reads m_activeOut only when the derivative arrays are first allocated, so flagOut must be
	 * set before this call. With a linear output the output derivatives stay fixed at 1.0, and
	 * forward never overwrites them because signal returns early when its flag is false.
	 */
	public void flaGradient(boolean inFlag) {
		int layers = m_units.length;
		if (inFlag && (m_derivs == null)) {
			m_derivs = new double[layers][];
			for (int i = 0; i < layers; i++) {
				m_derivs[i] = new double[m_units[i].length];
			}
			if (!m_activeOut) { //a linear output layer has unit derivatives
				for (int i = 0; i < m_units[layers-1].length; i++)
					m_derivs[layers-1][i] = 1.0;
			}
		}
		if (!inFlag && (m_derivs != null)) {
			m_derivs = null;
		}
	}
	
	private static double[] clone(double[] inVector) {
		int dim = inVector.length;
		double[] rc = new double[dim];
		//copy into
		System.arraycopy(inVector, 0, rc, 0, dim);
		return rc;
	}

	private static double[][] clone(double[][] inMatrix) {
		int rows = inMatrix.length;
		double[][] rc = new double[rows][];
		//clone the rows
		for (int i = 0; i < rows; i++) rc[i] = clone(inMatrix[i]);
		return rc;
	}

	private static double[][][] clone(double[][][] inH) {
		//for ragged hedrahadrals where each layer matrix has different dimensions
		int layers = inH.length;
		double[][][] rc = new double[layers][][];
		for (int i = 0; i < layers; i++) rc[i] = clone(inH[i]);
		return rc;
	}
	
	public double[][][] getNeurons() {
		return clone(m_neurons);
	}
	
	public void setNeurons(double[][][] inNeurons) {
		m_neurons = clone(inNeurons);
	}
	
	private void signal(double[] ioIn, double[] ioDerivs, boolean inFlag) {
		if (!inFlag) return;
		double[] pair = new double[2];
		for (int i = 0; i < ioIn.length; i++) {
			if (ioDerivs == null) {
				ioIn[i] = m_activation.value(ioIn[i]);
			} else { //get both
				m_activation.value(ioIn[i], pair); //grabs the function pair
				ioIn[i] = pair[0];
				ioDerivs[i] = pair[1];
			}
		}
	}

	/**
	 * Each output is the bias in column 0 plus the dot product of the inputs with columns 1
	 * onward.
	 */
	private void activate(double[] inIn, double[][] inData, double[] outOut) {
		for (int i = 0; i < outOut.length; i++) {
			outOut[i] = inData[i][0];
			for (int j = 0; j < inIn.length; j++) outOut[i] += inIn[j]*inData[i][j+1];
		}
	}

	/**
	 * With inStop below the layer count only the hidden layers are computed. regression relies on
	 * this to read the last hidden layer.
	 */
	private void forward(double[] inX, int inStop) {
		//activates the layers 0 to inStop-1
		if (inStop == 0) return;
		for (int i = 0; i < inStop; i++) {
			activate(((i == 0) ? inX : m_units[i-1]), m_neurons[i], m_units[i]);
			double[] derivs = (m_derivs == null) ? null : m_derivs[i];
			// Hidden layers are always passed through the activation, while the output layer is
			// passed through it only when m_activeOut is set.
			if (i < m_units.length - 1) { //hidden
				signal(m_units[i], derivs, true);
			} else signal(m_units[i], derivs, m_activeOut); //output
		}
	}
	
	public void forward(double[] inX, double[] inY) {
		//evaluates the net at inX and puts the result in inY
		int layers = m_units.length;
		forward(inX, layers);
		//copy
		System.arraycopy(m_units[layers - 1], 0, inY, 0, inY.length);
	}

	/**
	 * Weights are laid out from the output layer back to the first layer, and each neuron is
	 * written bias first. run(inX, inY, outGrad) writes the gradient in this same order, so the
	 * two must be changed together.
	 */
	public double[] getWeights() {
		//collects the weights in neural, or stacked H-volume order as a vector
		double[] rc = new double[m_dim];
		int at = 0;
		for (int i = m_neurons.length-1; i >= 0; i--) {
			//collect this layer
			double[][] layer = m_neurons[i]; //the neurons for the layer
			int dim = layer[0].length; //each neuron has the same dimensions
			for (int j = 0; j < layer.length; j++) {
				//a single neuron
				System.arraycopy(layer[j], 0, rc, at, dim);
				at += dim;
			}
		}
		return rc;
	}

	public void setWeights(double[] inWeights) {
		//distributes the weights in inWeights according to neural order
		int at = 0;
		for (int i = m_neurons.length-1; i >= 0; i--) {
			//fill this layer
			double[][] layer = m_neurons[i]; //the neurons for the layer
			int dim = layer[0].length; //each neuron has the same dimensions
			for (int j = 0; j < layer.length; j++) {
				//a single neuron
				System.arraycopy(inWeights, at, layer[j], 0, dim);
				at += dim;
			}
		}
	}

	private double run(double[] inX, double[] inY) {
		int layers = m_units.length;
		double[] y = new double[m_units[layers - 1].length];
		forward(inX, y);
		//compute error
		double rc = 0.0;
		for (int i = 0; i < y.length; i++) {
			double diff = y[i] - inY[i];
			rc += diff*diff; //for the output
		}
		return rc;
	}

	/**
	 * Requires m_derivs, so flaGradient(true) must be called first. Returns half the squared
	 * error, which is why each output delta is just the activation derivative times diff, with no
	 * factor of 2.
	 */
	private double run(double[] inX, double[] inY, double[] outGrad) {
		//inX is the input vector and inY is the target output vector
		int layers = m_units.length;
		double[] y = new double[m_units[layers - 1].length];
		forward(inX, y);
		//compute error and delta
		double rc = 0.0;
		double[] delta = new double[y.length];
		for (int i = 0; i < y.length; i++) {
			double diff = y[i] - inY[i];
			rc += diff*diff; //for the output
			delta[i] = m_derivs[layers-1][i]*diff;
		}
		//compute gradient starting with the last layer
		int pos = 0;
		for (int i = layers - 1; i >= 0; i--) {
			for (int j = 0; j < delta.length; j++) {
				outGrad[pos++] = delta[j]; //the bias weight
				for (int k = 1; k < m_neurons[i][0].length; k++) {
					if (i > 0) outGrad[pos++] = delta[j]*m_units[i-1][k-1];
					else outGrad[pos++] = delta[j]*inX[k-1];
				}
			}
			// Back-propagates through the weights of layer i, skipping the bias at index 0, and
			// then scales by the derivative of the layer below.
			if (i > 0) { //more deltas
				double[] d2 = new double[m_units[i-1].length];
				for (int j = 0; j < d2.length; j++) {
					for (int k = 0; k < delta.length; k++) {
						d2[j] += m_neurons[i][k][j+1]*delta[k];
					}
					d2[j] *= m_derivs[i-1][j];
				}
				delta = d2;
			}
		}
		return 0.5*rc;
	}
	
	public double value(double[] inWeights) {
		setWeights(inWeights);
		m_funcs++;
		return run();
	}

	public double[] gradient(double[] inWeights) {
		double[] rc = new double[inWeights.length];
		gradient(inWeights, rc);
		m_grads++;
		return rc;
	}
	
	/**
	 * Adds up the per-sample gradients and the half squared errors over the whole training set
	 * given by setTrain.
	 */
	public double gradient(double[] inWeights, double[] outGrad) {
		setWeights(inWeights);
		double rc = 0.0;
		//clear
		for (int i = 0; i < outGrad.length; i++) outGrad[i] = 0.0;
		double[] grad = new double[outGrad.length]; //used as a differential to this run
		for (int i = 0; i < m_ins.length; i++) {
			rc += run(m_ins[i], m_outs[i], grad);
			//update gradient
			Matrix.add(outGrad, grad);
		}
		m_grads++;
		return rc;
	}

	public void setTrain(double[][] inX, double[][] inY) {
		m_ins = inX;
		m_outs = inY;
	}

	/**
	 * With an active output the targets are mapped back through the inverse activation, so they
	 * must lie in its domain, for example strictly between 0 and 1 for logistic.
	 */
	private void invert(double[] inY, double[] outZ) {
		//materializes the dependent set for regression
		int layers = m_units.length;
		if (m_activeOut) {
			for (int i = 0; i < inY.length; i++) outZ[i] = m_activation.inverse(inY[i]);
		} else System.arraycopy(inY, 0, outZ, 0, inY.length);
	}
	
	/**
	 * Requires at least one hidden layer, because it reads m_units[last-1].
	 */
	public boolean regression(double inRidge) {
		//Scans the input values and computes the weights of the linear function that transforms hidden to output
		//before computing these weights, it projects the dependent variables into the range of the activation
		//the regression function is a linear regression 
		//the ridge delta is used for SVD
		//new weights are updated into the output layer of m_neurons
		int n = m_ins.length;
		int last = m_units.length - 1;
		int layers = m_units[last-1].length;
		double[][] xs = new double[n][1+layers];
		double[][] y = new double[n][m_units[last].length];
		// collect the independent inputs
		for (int i = 0; i < n; i++) {
			//compute the hiddens for each training data
			forward(m_ins[i], last);
			xs[i][0] = 1.0; //the constant
			System.arraycopy(m_units[last-1], 0, xs[i], 1, layers);
			// the dependent outputs
			invert(m_outs[i], y[i]);
		}
		// Regression
		double[][] b = Matrix.SVD(xs, inRidge);
		if (b == null) return false;
		
		for (int i = 0; i < m_units[last].length; i++) {
			for (int j = 0; j <= layers; j++) {
				m_neurons[last][i][j] = 0.0;
				for (int k = 0; k < n; k++) m_neurons[last][i][j] += b[j][k]*y[k][i];
				//guard
				if (m_neurons[last][i][j] < -GUARD) m_neurons[last][i][j] = -GUARD;
				if (m_neurons[last][i][j] > GUARD) m_neurons[last][i][j] = GUARD;
			}
		}
		return true;
	}

	public void start() {
		for (int i = 0; i < m_neurons.length; i++) { //each layer
			for (int j = 0; j < m_neurons[i].length; j++) { //each unit in the layer
				for (int k = 0; k < m_neurons[i][j].length; k++) { //each unit input
					m_neurons[i][j][k] = m_random.nextDouble() - 0.5;
				}
			}
		}
	}

	/**
	 * The last inFreeze layers are left untouched. Each weight moves by at most inScale and is
	 * then clamped to the range from -GUARD to GUARD.
	 */
	public void perturb(double inScale, int inFreeze) {
		for (int i = 0; i < m_neurons.length - inFreeze; i++) { //each layer
			for (int j = 0; j < m_neurons[i].length; j++) { //each unit in the layer
				for (int k = 0; k < m_neurons[i][j].length; k++) { //each unit input
					m_neurons[i][j][k] += inScale*(2.0*m_random.nextDouble()-1.0);
					//guard
					if (m_neurons[i][j][k] < -GUARD) m_neurons[i][j][k] = -GUARD;
					if (m_neurons[i][j][k] > GUARD) m_neurons[i][j][k] = GUARD;
				}
			}
		}
	}
	
	/**
	 * The file is overwritten, and any I/O failure is rethrown unchecked.
	 */
	public void recordNeurions(String inFile) {
		//write node at layer and number for debugging
		try {
			BufferedWriter dest = new BufferedWriter(new FileWriter(inFile));
			for (int i = 0; i < m_neurons.length; i++) {
				dest.write("Layer ("+i+") ----->");
				dest.newLine();
				for (int j = 0; j < m_neurons[i].length; j++) {
					dest.write("("+j+") ");
					dest.write(Util.show(m_neurons[i][j]));
					dest.newLine();
				}
			}
			dest.close();
		} catch (IOException ignore) {
			throw new RuntimeException("function recordNeurons failed");
		}
	}
	
	public double downhill(double inRidge, double inMagnitude, double inAngle, int[] outCounts) {
		double rc = conjMini(inRidge, inMagnitude, inAngle);
		//report counts
		int[] count = counts();
		System.arraycopy(count, 0, outCounts, 0, count.length);
		return rc;
	}
	
	double run(double[][] inXs, double[][] inYs) {
		//for the data set in inXs and inYs
		double rc = 0.0;
		for (int i = 0; i < inXs.length; i++) {
			rc += run(inXs[i], inYs[i]);
		}
		return 0.5*rc;
	}

	public double run() {
		return run(m_ins, m_outs);
	}
	
	public double anneal(double inStart, double inEnd, int inKicks, int inBlock, int inBlocks, int inBudget, double inRMS) {
		//a simulated annealing function optimizer
		//use an annealing trick and generate a population of candidate starts and retain the best
		long at = m_random.nextLong();
		perturb(0.1, 0);
		double rc = run();
		//retain the initial neural structure
		double[][][] wrap = getNeurons();
		//collect counts
		int[] counts = new int[2];
		// scale is half the target RMS squared, times the number of training rows and outputs,
		// which puts it on the same footing as run().
		double scale = 0.5*inRMS*inRMS*m_outs.length*m_outs[0].length;
		double ridge = scale*0.01;
		// Geometric cooling from inStart to inEnd over inKicks steps. For a start of 1, an end of
		// 0.01 and 3 kicks, decay is 0.1 and the diameters are 1, 0.1 and 0.01. inKicks must be
		// above 1.
		double decay = Math.exp(Math.log(inEnd/inStart)/(inKicks-1));
		double diameter = inStart;
		int trailed = 0;
		for (int i = 0; i < inKicks; i++) {
			double angle = Math.min(diameter, 1.0);
			int hit = 0;
			for (int j = 0; j < inBlock; j++) {
				//reset start value
				long next = m_random.nextLong();
				m_random.setSeed(next);
				setNeurons(wrap);
				perturb(diameter, 0);
				double lost = run();
				if (lost < rc) {
					rc = lost;
					at = next;
					// After an improvement the block counter is moved back by up to inBlocks,
					// which gives that many more tries around the new best.
					j -= Math.min(j, inBlocks); //enforce inBlocks badly ordered swaps
					hit++;
				}
				// Every trial uses up one unit of the budget, so the loop stops once the budget is
				// spent.
				if (--inBudget <= 0) break;
				//reset to the selected starting point
				setNeurons(wrap);
			}
			if (hit > 0) {
				//a good minimum has been found, try to attract to an improvement
				trailed++;
				// Replays the best perturbation found in this block from the saved seed, on the retained
				// weights, and retains it: rc is its error.
				setNeurons(wrap);
				m_random.setSeed(at);
				perturb(diameter, 0);
				wrap = getNeurons();
				//add a small amount of noise to the weights at the last run
				if (!regression(ridge)) return Double.NaN;
				double lost = downhill(ridge, scale, angle, counts);
				if (lost < rc) {
					rc = lost;
					wrap = getNeurons();
				}
			}
			if (inBudget <= 0) break;
			diameter *= decay; //a cooling schedule
		}
		//return to the minimum found, and exit
		setNeurons(wrap);
		// If no block improved, one regression and descent is tried from the retained weights. The
		// result is NaN unless that lowers the error.
		if (trailed == 0) { //not successful
			if (!regression(ridge)) return Double.NaN;
			double min = downhill(ridge, scale, diameter, counts);
			//will this be an improvement?
			if (min < rc) {
				rc = min;
				wrap = getNeurons();
			} else return Double.NaN;
		}
		return rc;		
	}

	double conjMini(double inRidge, double inMagnitude, double inAngle) {
		//returns the function minimized range
		DMinimizer min = new DMinimizer(this, 5.0);
		double[] weights = getWeights();
		m_grads = 0;
		m_funcs = 0;
		// weights is copied back into the net only when the minimizer returns a number. On NaN the
		// weights from the minimizer's last evaluation stay set.
		double rc = min.conjMini(weights, inRidge, inMagnitude, inAngle);
		//return the weights if no error
		if (!Double.isNaN(rc)) setWeights(weights);
		return rc;
	}

	public double optimize(double inRidge, double inMagnitude, double inAngle) {
		Optimator opt = new Optimator(this);
		double[] weights = getWeights();
		m_grads = 0;
		m_funcs = 0;
		double rc = opt.minimum(weights, inRidge, inMagnitude, inAngle);
		setWeights(weights);
		return rc;
	}
	
	int[] counts() {
		return new int[]{m_funcs, m_grads};
	}
	
	/*************************************************************************************
	 * Utility class ------------------------------------------------------------------
	 *************************************************************************************/

	class Relative implements Function {
		
		public int dim() {
			return m_dim;
		}
		
		public double value(double[] inWeights) {
			setWeights(inWeights);
			m_funcs++;
			double rc = 0.0;
			for (int i = 0; i < m_ins.length; i++) {
				rc += rrun(m_ins[i], m_outs[i]);
			}
			return rc;
		}
		
		private double rrun(double[] inX, double[] inY) {
			int layers = m_units.length;
			double[] y = new double[m_units[layers - 1].length];
			forward(inX, y);
			//compute the relative error
			double yf = Matrix.dot(inY, inY);
			double yy = Matrix.dot(y, y);
			Matrix.subtract(y, inY);
			return Math.sqrt(Matrix.dot(y, y)/Math.min(yy, yf));
		}

	}
	
	//**************************************************************
	//the activation functions ------------------------------------------
	//**************************************************************
	static class Logistic implements DFunction1 {
		/**
		 * r is log(999), about 6.9, which is the input at which the logistic reaches 0.999.
		 */
		final double epsilon = 0.001;
		final double r = Math.log(1/epsilon - 1); //a choice for the logistic
		
		public double value(double inX) {
			return 1.0/(1+Math.exp(-inX));
		}

		public double[] dvalue(double inX) {
			double rc = value(inX);
			return new double[] {rc, rc*(1-rc)};
		}
		public void value(double inX, double[] outGrad) {
			outGrad[0] = value(inX); outGrad[1] = outGrad[0]*(1 - outGrad[0]);
		}
		
		public double derivative(double inX) {
			double y = value(inX);
			return y*(1 - y);
		}
		
		/**
		 * Defined only for inputs strictly between 0 and 1.
		 */
		public double inverse(double inY) {
			return Math.log(inY/(1.0 - inY));
		}

	}

	static class Identity implements DFunction1 {
		
		public double value(double inX) {
			return inX;
		}

		public double inverse(double inY) {
			return inY;
		}
		
		public double[] dvalue(double inX) {
			return new double[] {inX, 1.0};
		}
		public void value(double inX, double[] outGrad) {
			outGrad[0] = inX; outGrad[1] = 1.0;
		}

		public double derivative(double inX) {
			return 1.0;
		}

	}

	static class Elliott implements DFunction1 {

		public double value(double inX) {
			return inX/(1+Math.abs(inX));
		}

		/**
		 * Defined only for inputs whose magnitude is below 1.
		 */
		public double inverse(double inY) {
			return inY/(1.0 - Math.abs(inY));
		}

		public double[] dvalue(double inX) {
			double den = 1.0/(1+Math.abs(inX));
			return new double[] {inX*den, den*den};
		}
		public void value(double inX, double[] outGrad) {
			double den = 1.0/(1+Math.abs(inX));
			outGrad[0] = inX*den; outGrad[1] = den*den;
		}

		public double derivative(double inX) {
			double a = Math.abs(inX);
			return 1.0/((1+a)*(1+a));			
		}

	}

	static class Tanh implements DFunction1 {
		
		public double value(double inX) {
			double del = Math.exp(-2*inX);
			return (1 - del)/(1 + del);
		}

		public double inverse(double inY) {
			return -0.5*Math.log((1 - inY)/(1 + inY));
		}

		public double[] dvalue(double inX) {
			double a = Math.exp(-2*inX);
			double b = (1 - a)/(1 + a);
			// This equals 1 - tanh^2, written in terms of a, the value of exp(-2x).
			double c = 4*a/((1+a)*(1+a));
			return new double[] {b, c};
		}

		public void value(double inX, double[] outGrad) {
			double a = Math.exp(-2*inX);
			double b = (1 - a)/(1 + a);
			double c = 4*a/((1+a)*(1+a));
			outGrad[0] = b; outGrad[1] = c;
		}

		public double derivative(double inX) {
			double a = Math.exp(-2*inX);
			return 4*a/((1+a)*(1+a));
		}

	}

	static class Exponential implements DFunction1 {

		public double value(double inX) {
			return Math.exp(inX);
		}

		public double inverse(double inY) {
			return Math.log(inY);
		}

		public double[] dvalue(double inX) {
			double rc = Math.exp(inX);
			return new double[] {rc, rc};
		}
		public void value(double inX, double[] outGrad) {
			outGrad[1] = Math.exp(inX); outGrad[0] = outGrad[1];
		}

		public double derivative(double inX) {
			return Math.exp(inX);
		}

	}

	static class Reciprocal implements DFunction1 {

		public double value(double inX) {
			return 1.0/inX;
		}

		public double inverse(double inY) {
			return 1.0/inY;
		}

		public double[] dvalue(double inX) {
			double rc = 1.0/inX;
			double r2 = -rc*rc;
			return new double[] {rc, r2};
		}
		public void value(double inX, double[] outGrad) {
			outGrad[0] = 1.0/inX; outGrad[1] = -outGrad[0]*outGrad[0];
		}

		public double derivative(double inX) {
			return -1.0/(inX*inX);
		}

	}

	static class Square implements DFunction1 {
		
		public double value(double inX) {
			return inX*inX;
		}

		/**
		 * Returns the non-negative root only, and a negative inY gives NaN.
		 */
		public double inverse(double inY) {
			return Math.sqrt(inY);
		}

		public double[] dvalue(double inX) {
			return new double[] {inX*inX, 2.0*inX};
		}
		public void value(double inX, double[] outGrad) {
			outGrad[0] = inX*inX; outGrad[1] = 2.0*inX;
		}

		public double derivative(double inX) {
			return 2.0*inX;
		}

	}

	static class Gauss implements DFunction1 {

		public double value(double inX) {
			return Math.exp(-inX*inX);
		}

		/**
		 * Returns the non-negative root only, and inY must be in the range above 0 and up to 1.
		 */
		public double inverse(double inY) {
			return Math.sqrt(-Math.log(inY));
		}

		public double[] dvalue(double inX) {
			double a = Math.exp(-inX*inX);
			double b = -2*inX*a;
			return new double[] {a, b};
		}
		public void value(double inX, double[] outGrad) {
			outGrad[0] = Math.exp(-inX*inX); outGrad[1] = -2.0*inX*outGrad[0];
		}

		public double derivative(double inX) {
			return -2*inX*Math.exp(-inX*inX);
		}

	}

	static class Sine implements DFunction1 {

		public double value(double inX) {
			return Math.sin(inX);
		}

		/**
		 * Only inputs from -1 to 1 are valid, and the result lies between -pi/2 and pi/2.
		 */
		public double inverse(double inY) {
			return Math.asin(inY);
		}

		public double[] dvalue(double inX) {
			return new double[] {Math.sin(inX), Math.cos(inX)};
		}
		public void value(double inX, double[] outGrad) {
			outGrad[0] = Math.sin(inX); outGrad[1] = Math.cos(inX);
		}

		public double derivative(double inX) {
			return Math.cos(inX);
		}

	}

	static class Arctan implements DFunction1 {

		/**
		 * Scaled so the output lies strictly between -1 and 1.
		 */
		public double value(double inX) {
			return 2.0*Math.atan(inX)/Math.PI;
		}

		public double inverse(double inY) {
			return Math.tan(0.5*Math.PI*inY);
		}

		public double[] dvalue(double inX) {
			return new double[] {2.0*Math.atan(inX)/Math.PI, 2.0/(Math.PI*(1+inX*inX))};
		}
		public void value(double inX, double[] outGrad) {
			outGrad[0] = 2.0*Math.atan(inX)/Math.PI; outGrad[1] = 2.0/(Math.PI*(1+inX*inX));
		}

		public double derivative(double inX) {
			return 2.0/(Math.PI*(1+inX*inX));
		}

	}
}
