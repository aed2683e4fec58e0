/*
 * Holds a jMetal double solution together with one value and one weight per user for each
 * objective, plus the per-metric value lists that the problems attach after evaluation. Variables
 * start uniformly random within the problem's bounds. A solution built with an identifier, or by
 * copying, draws its id from that identifier.
 */
package problem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.uma.jmetal.problem.DoubleProblem;
import org.uma.jmetal.solution.DoubleSolution;
import org.uma.jmetal.solution.impl.AbstractGenericSolution;
import org.uma.jmetal.util.pseudorandom.JMetalRandom;

import utils.Identifier;

public class MyDefaultDoubleSolution extends AbstractGenericSolution<Double, DoubleProblem> implements DoubleSolution {
  private Identifier identifier;
  public LinkedHashMap<String,ArrayList<Double>> solutionMetrics;
  /**
   * Stays 0 when the constructor without an identifier is used.
   */
  public int id;
  /**
   * Row o holds one entry per user for objective o; rows stay null until setObjectiveArrays fills
   * them.
   */
  protected double[][] arrayObjectives;
  protected double[][] arrayWeights;

  /**
   * Constructor.
   *
   * @param problem The problem to solve.
   */
  public MyDefaultDoubleSolution(DoubleProblem problem) {
    super(problem);

    initializeDoubleVariables(JMetalRandom.getInstance());
    initializeObjectiveValues();
    initializeArrays();
   
    System.out.println("MyDefaultDoubleSolution without id");
  }

  public MyDefaultDoubleSolution(DoubleProblem problem, Identifier identifier) {
    super(problem);
    
    initializeDoubleVariables(JMetalRandom.getInstance());
    initializeObjectiveValues();
    initializeArrays();

    this.identifier = identifier;
    this.id = identifier.getNewId();
  }

  /**
   * Copy Constructor.
   *
   * @param solution The solution to copy.
   */
  public MyDefaultDoubleSolution(MyDefaultDoubleSolution solution) {
    // Variables, objective values, attributes and solutionMetrics are copied. The per-user rows
    // are shared, since setObjectiveArrays replaces a row and never writes into it.
    super(solution.problem);

    for (int i = 0; i < problem.getNumberOfVariables(); i++) {
      setVariableValue(i, solution.getVariableValue(i));
    }

    initializeArrays();

    for (int i = 0; i < problem.getNumberOfObjectives(); i++) {
      setObjective(i, solution.getObjective(i));
      arrayObjectives[i] = solution.arrayObjectives[i];
      arrayWeights[i] = solution.arrayWeights[i];
    }
    solutionMetrics = solution.solutionMetrics;

    attributes = new HashMap<>(solution.attributes);

    // The id source comes from the problem, which must implement MyProblem, not from the copied
    // solution; the copy always draws a fresh id.
    this.identifier = ((MyProblem) solution.problem).getIdentifier();
    id = this.identifier.getNewId();
  }

  @Override
  public Double getUpperBound(int index) {
    return problem.getUpperBound(index);
  }

  @Override
  public Double getLowerBound(int index) {
    return problem.getLowerBound(index);
  }

  @Override
  public MyDefaultDoubleSolution copy() {
    return new MyDefaultDoubleSolution(this);
  }

  @Override
  public String getVariableValueString(int index) {
    return getVariableValue(index).toString();
  }

  private void initializeDoubleVariables(JMetalRandom randomGenerator) {
    for (int i = 0; i < problem.getNumberOfVariables(); i++) {
      // nextDouble(lower, upper) draws uniformly within the bounds, which is [-1, 1] for the
      // problems in this package.
      Double value = randomGenerator.nextDouble(getLowerBound(i), getUpperBound(i));
      setVariableValue(i, value);
    }
  }

  @Override
  public Map<Object, Object> getAttributes() {
    return attributes;
  }
    
  private void initializeArrays() {
    arrayObjectives = new double[problem.getNumberOfObjectives()][];
    arrayWeights = new double[problem.getNumberOfObjectives()][];
  }

  /**
   * Both arrays are cloned, so later writes by the caller do not reach this solution. index must
   * be below the objective count.
   */
  public void setObjectiveArrays(int index, double[] values, double[] weights) {
    if (arrayObjectives == null) {
      arrayObjectives = new double[problem.getNumberOfObjectives()][];
    }
    arrayObjectives[index] = values.clone();
    if (arrayWeights == null) {
      arrayWeights = new double[problem.getNumberOfObjectives()][];
    }
    arrayWeights[index] = weights.clone();
  }
  
  /**
   * Returns the stored row itself, not a copy.
   */
  public double[] getArrayObjective(int index) { return arrayObjectives[index]; }
  public double[] getArrayWeight(int index) { return arrayWeights[index]; }

  
}
