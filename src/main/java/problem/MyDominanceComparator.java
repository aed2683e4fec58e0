package problem;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.math3.exception.ConvergenceException;
import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.stat.inference.WilcoxonSignedRankTest;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.util.JMetalException;
import org.uma.jmetal.util.comparator.ConstraintViolationComparator;
import org.uma.jmetal.util.comparator.impl.OverallConstraintViolationComparator;

/**
 * This class applies the Wilcoxon signed-rank test in a dominance test.
 */
public class MyDominanceComparator<S extends Solution<?>> implements Comparator<S> {
  private final ConstraintViolationComparator<S> constraintViolationComparator ;
  private boolean extreme;
  private boolean statisticalTest;
  private double confidence;


  /**
   * Defaults: unweighted values, no statistical test, confidence 0.05.
   */
  public MyDominanceComparator(ConstraintViolationComparator<S> constraintComparator) {
    constraintViolationComparator = constraintComparator ;
    extreme = false;
    statisticalTest = false;
    confidence = 0.05;
  }
  /**
   * Constructor. Creates a new instance of DominanceComparator.
   */
  public MyDominanceComparator(boolean extreme, boolean statisticalTest, double confidence) {
    this(new OverallConstraintViolationComparator<S>());
    this.extreme = extreme;
    this.statisticalTest = statisticalTest;
    this.confidence = confidence;
  }

   /**
   * Compares two solutions. The comparison is based on whether one dominates the other, whether
   * both dominate each other, or whether none dominates the other
   *
   * @param solution1 Object representing the first <code>Solution</code>.
   * @param solution2 Object representing the second <code>Solution</code>.
   * @return -1, or 0, or 1 if solution1 dominates solution2, both are non-dominated, or solution1
   * is dominated by solution2, respectively.
   */
  @Override
  public int compare(S solution1, S solution2) {
    if (solution1 == null) {
      throw new JMetalException("Solution1 is null");
    } else if (solution2 == null) {
      throw new JMetalException("Solution2 is null");
    } else if (solution1.getNumberOfObjectives() != solution2.getNumberOfObjectives()) {
      throw new JMetalException("Cannot compare because solution1 has "
          + solution1.getNumberOfObjectives() + " objectives and solution2 has "
          + solution2.getNumberOfObjectives());
    }

    // Constraint violation decides first; dominance is tested only on a tie. Both solutions must
    // then be MyDefaultDoubleSolution with per-user arrays set.
    int result = constraintViolationComparator.compare(solution1, solution2) ;

    if (result == 0) {
      var sol1 = (MyDefaultDoubleSolution) solution1;
      var sol2 = (MyDefaultDoubleSolution) solution2;
      result = dominanceTest(sol1,sol2);
    }

    return result;
  }


  /**
   * Returns the result of the test applied over both of them.
   *
   * @param solution1 solution 1.
   * @param solution2 solution 2.
   * @return 0 if are equals, -1 if solution 1 dominates to solution 2, otherwise +1.
   */
  private int dominanceTest(MyDefaultDoubleSolution solution1, MyDefaultDoubleSolution solution2 ) {
    // As all have the same cardinality
    int numUsers = solution1.getArrayObjective(0).length;
    // User count comes from objective 0. Every objective row of both solutions must have this same
    // length.
    boolean solution1Dominates 	= false;
    boolean solution2Dominates	= false;

    int flag ;
    double pvalue;

    for (int i = 0; i < solution1.getNumberOfObjectives(); i++) {
      // Calculate the distribution within both vectors
      double [] sum1 = new double[solution1.getArrayObjective(0).length];
      double [] sum2 = new double[solution1.getArrayObjective(0).length];
      Arrays.fill(sum1, 0.0);
      Arrays.fill(sum2, 0.0);

      double mean1 = 0;
      double mean2 = 0;
      for(int u = 0; u < solution1.getArrayObjective(0).length; u++){

        // In extreme mode each user's value is scaled by that user's weight. For example -0.5 with
        // weight 2 gives -1.0.
        double v1 = solution1.getArrayObjective(i)[u] * (this.extreme ? solution1.getArrayWeight(i)[u] : 1.0);
        double v2 = solution2.getArrayObjective(i)[u] * (this.extreme ? solution2.getArrayWeight(i)[u] : 1.0);

        sum1[u] += v1;
        sum2[u] += v2;
        // Calculate means
        mean1 += v1;
        mean2 += v2;

      }
      // Statistical test
      pvalue =  statisticalTest ? wilcoxon(sum1,sum2) : -1 ;
      
      // Compare the means when the difference is significant (p-value at or below the
      // confidence) or no test was applied
      if(pvalue <= this.confidence | pvalue == -1){
        mean1 /= numUsers;
        mean2 /= numUsers;
        // Lower mean wins because values are non-positive negated metrics. For example, mean1 =
        // -0.4 and mean2 = -0.3 give flag -1.
        if(mean1 == mean2)
          flag = 0;
        else if(mean1 < mean2)
          flag = -1;
        else
          flag =  1;
      }else{
        // A p-value above the confidence (no significant difference) makes this objective a tie.
        flag = 0;
      }
      //  Eq. Pareto
      if (flag == -1) {
        solution1Dominates = true;
      }
      if (flag == 1) {
        solution2Dominates = true;
      }
    } // for

    //  Solutions are Non-domiantes
    int result;
    // Both winning on some objective, or neither winning, means mutually non-dominated.
    if (solution1Dominates == solution2Dominates) {
      result = 0;

      //  solution1 dominates
    } else if (solution1Dominates) {
      result = -1;

      //  solution2 dominates
    } else {
      result = 1;
    }
    return result;
  }

  /**
   * Perform the wilcoxon statistical test.
   *
   * @param arrResultIdv1 Prediction rating the user feature1.
   * @param arrResultIdv2 Prediction rating the user feature2.
   * @return 1 if the arrays are equal or the test cannot be computed, otherwise the p-value.
   */
  private double wilcoxon(double [] arrResultIdv1 , double [] arrResultIdv2){
    int resp = conformance(arrResultIdv1,arrResultIdv2);
    // Identical samples have no nonzero differences to rank. They report 1 directly, which counts
    // as no significant difference.
    if(resp == 1) return 1;

    WilcoxonSignedRankTest test = new WilcoxonSignedRankTest();
    try{
      // Approximate p-value, not the exact one
      double alpha = test.wilcoxonSignedRankTest(arrResultIdv1,arrResultIdv2, false);
      // NaN and any test failure both return 1. With confidence below 1, that counts as no
      // significant difference, a tie.
      if (Double.isNaN(alpha)) {
        return 1.0;
      } else {
        return alpha;
      }
    }catch (IllegalArgumentException | ConvergenceException | MaxCountExceededException e) {
      e.printStackTrace();
      return 1;
    }
  }

  /**
   * This method determina if the population compared are equal.
   * @param x First array.
   * @param y Second array.
   * @return 1 if are the same, otherwise 0.
   */
  private int conformance(double [] x, double [] y){
    // Null, empty or unequal-length inputs terminate the JVM with status 1.
    if(x == null || y == null) {
      System.out.println("This error cannot happeness. code 0");
      System.exit(1);
    }
    if(x.length == 0 || y.length == 0){
      System.out.println("This error cannot happeness. code 1");
      System.exit(1);
    }
    if(y.length != x.length){
      System.out.println("This error cannot happeness. code 2");
      System.exit(1);
    }
    // Exact element equality. One differing value returns 0.
    for (int i = 0; i < x.length; i++)
      if(x[i] != y[i]) return 0;

    return 1;
  }
}
