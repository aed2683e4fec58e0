/*
 * Gives solutions access to a problem's runner and id source; implementors hide these constant
 * fields.
 */
package problem;

import java.util.concurrent.locks.ReentrantLock;

import runner.AbstractRunner;

import utils.Identifier;

public interface MyProblem {
  public AbstractRunner runner = null;
  public Identifier identifier = new Identifier(0, new ReentrantLock());

  public AbstractRunner getRunner();
  public Identifier getIdentifier();
}
