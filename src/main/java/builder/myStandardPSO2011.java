/*
 * Adds a wall-clock stop to the library's standard particle swarm. initProgress records the start
 * time once the parent's initialisation has run, and the stopping check ORs the parent's iteration
 * limit with the elapsed time.
 */
package builder;

import org.uma.jmetal.algorithm.singleobjective.particleswarmoptimization.StandardPSO2011;
import org.uma.jmetal.problem.DoubleProblem;
import org.uma.jmetal.solution.DoubleSolution;
import org.uma.jmetal.util.evaluator.SolutionListEvaluator;

/**
 * StandardPSO2011 with the wall-clock limit of myNSGAII and mySPEA2: it stops at maxIterations or
 * once executionTimeLimit milliseconds have passed since initProgress.
 */
@SuppressWarnings("serial")
public class myStandardPSO2011 extends StandardPSO2011 {
  private final long executionTimeLimit;
  /**
   * Set only in initProgress. Before that call it is 0, so elapsed time would be measured from the
   * epoch.
   */
  private long initTime;

  public myStandardPSO2011(DoubleProblem problem, int swarmSize, int maxIterations,
                           int numberOfParticlesToInform, SolutionListEvaluator<DoubleSolution> evaluator,
                           long executionTimeLimit) {
    super(problem, swarmSize, maxIterations, numberOfParticlesToInform, evaluator);
    this.executionTimeLimit = executionTimeLimit;
  }

  @Override
  public void initProgress() {
    super.initProgress();
    initTime = System.currentTimeMillis();
  }

  @Override
  public boolean isStoppingConditionReached() {
    // Elapsed time is never negative, so a limit of 0 or less makes this condition true at the
    // first check.
    return super.isStoppingConditionReached() || (System.currentTimeMillis() - initTime >= executionTimeLimit);
  }
}
