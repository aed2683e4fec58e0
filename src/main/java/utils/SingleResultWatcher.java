/*
 * Runs as a background daemon thread that periodically writes the algorithm's single result to
 * tab-separated variable and objective files, one numbered pair per wake-up. It follows the same
 * loop as the multi-solution watcher, but wraps the lone result in a list before printing.
 * Interruption ends the loop, and a zero interval ends the thread immediately.
 */
package utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import monitor.Monitor;

import org.uma.jmetal.algorithm.Algorithm;
import org.uma.jmetal.solution.DoubleSolution;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.util.fileoutput.SolutionListOutput;
import org.uma.jmetal.util.fileoutput.impl.DefaultFileOutputContext;

public class SingleResultWatcher extends Thread {

	Algorithm<DoubleSolution> algorithm;

	long seq; // iteration
	long time;

	String file;
	int saveIntervalMillis;
	long startTime;

	public SingleResultWatcher(Algorithm<DoubleSolution> alg, String file, int saveIntervalMillis) {
		algorithm = alg;
		seq = 0;
		time = 0;
		this.file = file;
		this.saveIntervalMillis = saveIntervalMillis;
		this.setDaemon(true);
	}

	@Override
	public void run() {
		if (saveIntervalMillis == 0)  {
			return;
		}
		
		startTime = System.currentTimeMillis();

		while (!Thread.interrupted()) {

			try {
				Thread.sleep(saveIntervalMillis);
			} catch (InterruptedException e) {
				// keep the interrupt so the loop ends after this round
				Thread.currentThread().interrupt();
			}

			time = System.currentTimeMillis() - startTime;
			seq++;

			// The single result is wrapped so the list-based output writer can take it, and the
			// fixed-size asList view is copied into an ArrayList.
			List<DoubleSolution> population = new ArrayList<DoubleSolution>(Arrays.asList(algorithm.getResult()));
			print(population, String.format("%s-seq_%d", file, seq));
		}
	}
	
	public void print(List<? extends Solution<?>> population, String file) {
		Monitor monitor = new Monitor("Printing existing solutions");
		monitor.start();
		
		// Any exception while writing is caught and ignored, so a failed snapshot does not end the
		// watcher thread.
		try {
			new SolutionListOutput(population)
			.setSeparator("\t")
			.setVarFileOutputContext(new DefaultFileOutputContext(file + "-VAR.tsv"))
			.setFunFileOutputContext(new DefaultFileOutputContext(file + "-FUN.tsv")).print();
		}
		catch (Exception e) {

		}
		
		monitor.print();
	}
}
