/*
 * Abstract system metric that also exposes per-user and per-item score maps, a per-user score
 * list, a user count and a linked GeoriskSolutionEval.
 */
package metrics;

import es.uam.eps.ir.ranksys.metrics.AbstractSystemMetric;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class UserItemAbstractSystemMetric<U, I> extends AbstractSystemMetric<U, I>{
    public abstract HashMap<U, Double> evaluateUsers();
    public abstract HashMap<I, Double> evaluateItems();
    public abstract int getNumUsers();
    public abstract GeoriskSolutionEval<U, I> getMetric();
    public abstract ArrayList<Double> arrEvaluateUsers();
}
