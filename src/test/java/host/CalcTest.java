/*
 * Passes calculator requests, as single text lines, to Calc.serve and checks the labelled lines it
 * writes back. serve captures each reply, and field and list read a label's value as text or as
 * comma-separated doubles. The stepping tests loop like a calc script: evaluate the points, send
 * them along with the last step code, then feed back the returned step and array until the code
 * reads STOP. The native library is loaded once, before any test.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinera.essbase.calculator.Statistics;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Calculator requests as the calc engine makes them, through the parser and the stand-in's invoker. */
class CalcTest {
    /**
     * Package prefix for the calculator classes named in requests.
     */
    static final String C = "com.brinera.essbase.calculator.";

    @BeforeAll
    static void glue() {
        // Fails with UnsatisfiedLinkError if cubehost is not on java.library.path.
        System.loadLibrary("cubehost");
    }

    /**
     * Calc.serve returns false for a request it does not serve, so this helper accepts only served
     * requests.
     */
    static String serve(String line) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertTrue(Calc.serve(line, new PrintStream(bytes, true)));
        return bytes.toString();
    }

    /** The value printed after "label: " in a reply. */
    static String field(String reply, String label) {
        // The label must follow a newline, so the first reply line cannot be read this way. For
        // "license: \nresult: 2.0\n", field(reply, "result") gives "2.0".
        int at = reply.indexOf("\n" + label + ": ");
        assertTrue(at >= 0, reply);
        // Adding 3 skips the newline and the ": " after the label. The value must end with a
        // newline.
        int from = at + label.length() + 3;
        return reply.substring(from, reply.indexOf('\n', from)).trim();
    }

    static double[] list(String reply, String label) {
        // For example, "out 1: 0.5,1.0" gives {0.5, 1.0}.
        String[] items = field(reply, label).split(",");
        double[] values = new double[items.length];
        for (int i = 0; i < items.length; ++i) values[i] = Double.parseDouble(items[i]);
        return values;
    }

    static String text(double[] values) {
        // Turns "[1.0, 2.5]" into "1.0,2.5", the array form that requests take.
        return Arrays.toString(values).replaceAll("[\\[\\] ]", "");
    }

    @Test
    void statisticsSkipMissingAndMatchTheirDefinitions() {
        // #MISSING is skipped, so the average of 1 and 3 is 2.0.
        String reply = serve("call " + C + "Statistics.avg(double[]) 1,#MISSING,3");
        assertTrue(reply.startsWith("license: \n"), reply);
        assertEquals("2.0", field(reply, "result"));
        // y = 2x correlates perfectly.
        assertEquals("1.0", field(serve("call " + C + "Statistics.correlation(double[],double[]) 1,2,3 2,4,6"), "result"));
        assertEquals("1.0", field(serve("call " + C + "Statistics.correlation(double[],double[],double[]) 1,2,3 2,4,6 1,1,1"), "result"));
        assertEquals(1e15, Double.parseDouble(field(serve("call " + C + "Statistics.harmean(double[]) 1e15,1e15"), "result")), 1);
        assertEquals("2", field(serve("call " + C + "Calculator.getSkip SKIPZERO"), "result"));
        // One value in ten is 1, the rest 0: skewness 8/3, excess kurtosis 46/9, for counts past int range products.
        double[] values = new double[50000];
        // With p = 0.1, skewness (1−2p)/√(p(1−p)) = 0.8/0.3 and excess kurtosis
        // (1−6p(1−p))/(p(1−p)) = 0.46/0.09.
        for (int i = 0; i < values.length; i += 10) values[i] = 1;
        assertEquals(8.0 / 3, Statistics.skew(values), 1e-3);
        assertEquals(46.0 / 9, Statistics.kurt(values), 1e-2);
    }

    @Test
    void financeIrr() {
        double r = Double.parseDouble(field(serve("call " + C + "Finance.irr -100,60,60 0.1 0.05 100 1e-9"), "result"));
        // The rate must zero the net present value of -100, 60, 60; that rate is about 0.1307.
        assertEquals(-100 + 60 / (1 + r) + 60 / ((1 + r) * (1 + r)), 0, 1e-7);
    }

    /** Minimise (x-2)^2 + (y-2)^2 subject to 1 - x - y >= 0, stepping as a calc script would. */
    @Test
    void constrainedAmoebaEndsFeasible() {
        int n = 2;
        // n·(n+4) = 12 doubles hold 6 points of 2 coordinates. Reply labels "out N" number the
        // parameters from 1.
        double[] simplex = list(serve("call " + C + "Numerics.initSimplegs(OUT double[],double) "
                + text(new double[n * (n + 4)]) + " 0.5"), "out 1");
        double[] results = new double[n + 4];
        double[] legs = new double[3];
        double step = 3; // NO_LEGS
        for (int iter = 0; iter < 6000 && step != 1; ++iter) {
            // All six points get the objective value, and points 3 to 5 also get the constraint
            // value 1−x−y in legs.
            for (int i = 0; i < n + 4; ++i) {
                double x = simplex[i * n], y = simplex[i * n + 1];
                results[i] = (x - 2) * (x - 2) + (y - 2) * (y - 2);
                if (i > n) legs[i - n - 1] = 1 - x - y;
            }
            String reply = serve("call " + C + "Numerics.amoebaMinStep(double,OUT double[],double[],double[]) "
                    + step + " " + text(simplex) + " " + text(results) + " " + text(legs));
            // Each reply supplies the next step code and the updated simplex.
            step = Double.parseDouble(field(reply, "result"));
            simplex = list(reply, "out 2");
        }
        // The loop must have stopped on STOP, not on the 6000-iteration cap.
        assertEquals(1, step); // STOP
        // The first three points are averaged. The nearest feasible point to (2,2) under x+y ≤ 1
        // is (0.5,0.5).
        double x = (simplex[0] + simplex[2] + simplex[4]) / 3, y = (simplex[1] + simplex[3] + simplex[5]) / 3;
        assertTrue(1 - x - y >= 0, x + "," + y);
        assertEquals(0.5, x, 0.05);
    }

    /** Solve x - 0.3 = 0 from x = 0 with step 1: one vertex below the zero and one above. */
    @Test
    void solveOneFindsABracketedZero() {
        // With n = 1, n·(n+4) = 5 values.
        double[] simplex = list(serve("call " + C + "Numerics.initSimplegs(OUT double[],double) 0,0,0,0,0 1"), "out 1");
        double step = 3; // NO_LEGS
        for (int iter = 0; iter < 6000 && step != 1; ++iter) {
            double[] results = new double[5];
            for (int i = 0; i < 5; ++i) results[i] = simplex[i] - 0.3;
            String reply = serve("call " + C + "Numerics.solve1Step(double,OUT double[],double[],double[]) "
                    + step + " " + text(simplex) + " " + text(results) + " 1,1,1");
            step = Double.parseDouble(field(reply, "result"));
            simplex = list(reply, "out 2");
        }
        assertEquals(1, step); // STOP
        // The first two vertices straddle the zero, so their midpoint lands on 0.3.
        assertEquals(0.3, (simplex[0] + simplex[1]) / 2, 1e-6);
    }

    @Test
    void podFitsBarsAndGradesObligors() {
        // Rows: default flag, two attributes; defaults grow with the first attribute.
        StringBuffer samples = new StringBuffer();
        // Each row holds a flag, i/60 and (7i mod 13)/13. The flag is 1 when i is a multiple of 3
        // or above 45, and row 7 lacks its second attribute. Row 2, for example, is 0, 0.0333 and
        // 1/13.
        for (int i = 0; i < 60; ++i)
            samples.append(i > 0 ? "," : "").append(i % 3 == 0 || i > 45 ? 1 : 0)
                    .append(",").append(i / 60.0).append(",").append(i == 7 ? "#MISSING" : String.valueOf(i * 7 % 13 / 13.0));
        // The zero-filled OUT arrays set the output sizes: 3 values come back in out 2 and 7 cuts
        // in out 3.
        String bars = serve("call com.brinera.essbase.basel2.Pod.logitBars(double[],OUT double[],OUT double[]) "
                + samples + " 0,0,0 0,0,0,0,0,0,0");
        // The missing marker counts as missing, as NaN does.
        assertEquals(bars, serve("call com.brinera.essbase.basel2.Pod.logitBars(double[],OUT double[],OUT double[]) "
                + samples.toString().replace("#MISSING", "NaN") + " 0,0,0 0,0,0,0,0,0,0"));
        double[] cuts = list(bars, "out 3");
        // The first cut lies below the last.
        assertTrue(cuts[0] < cuts[6], bars);
        String reply = serve("call com.brinera.essbase.basel2.Pod.gradeObligors(double[],double[],double[],OUT double[],OUT int[]) "
                + samples + " " + field(bars, "out 2") + " " + text(cuts) + " " + text(new double[60]) + " " + text(new double[60]).replace(".0", ""));
        double[] pods = list(reply, "out 4");
        double[] grades = list(reply, "out 5");
        for (int i = 0; i < 60; ++i) {
            int grade = (int) grades[i];
            // Seven cuts give eight grades: grade g lies between cuts[g−2] and cuts[g−1]. For
            // example, grade 3 requires cuts[1] ≤ pod ≤ cuts[2].
            assertTrue(grade >= 1 && grade <= 8 && (grade == 1 || cuts[grade - 2] <= pods[i])
                    && (grade == 8 || pods[i] <= cuts[grade - 1]), i + ": " + reply);
        }
    }

    @Test
    void runJavaCallsBackThroughContext() {
        // The reply echoes the script passed as one quoted argument and ends with done.
        String reply = serve("run " + C + "Launcher \"CALC ALL;\"");
        assertTrue(reply.contains("calc script: CALC ALL;\n") && reply.endsWith("done\n"), reply);
    }

    @Test
    void badRequestsPrintTheErrors() {
        assertEquals("error: specified method not found\n", serve("call " + C + "Statistics.nosuch 1"));
        // avg without a parameter list matches more than one method.
        assertEquals("error: method name is not unique\n", serve("call " + C + "Statistics.avg 1,2"));
        // The unclosed quote makes the line invalid.
        assertEquals("error: Invalid command line\n", serve("run " + C + "Launcher \"CALC ALL;"));
        // status is not a request that serve handles, so it returns false.
        assertFalse(Calc.serve("status", System.out));
    }
}
