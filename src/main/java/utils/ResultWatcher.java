/*
 * Runs as a background daemon thread that periodically takes the algorithm's current result and
 * writes it, together with a separately supplied Pareto-front list, to tab-separated files. Each
 * wake-up increments a sequence counter that becomes part of the file names, so every snapshot
 * goes to its own set of four files. The thread stops after it is interrupted, or returns at once
 * if the interval is zero.
 */
package utils;

import java.util.List;

import monitor.Monitor;

import org.uma.jmetal.algorithm.Algorithm;
import org.uma.jmetal.solution.DoubleSolution;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.util.fileoutput.SolutionListOutput;
import org.uma.jmetal.util.fileoutput.impl.DefaultFileOutputContext;

public class ResultWatcher extends Thread {
	
	/**
	 * Only the reference is kept, so each snapshot prints the list's contents as they are at that
	 * moment.
	 */
	private List<? extends Solution<?>> paretoSolutionList; 
	
	Algorithm<List<DoubleSolution>> algorithm;

	long seq; // iteration
	long time;

	String file;
	int saveIntervalMillis;
	long startTime;

	public ResultWatcher(Algorithm<List<DoubleSolution>> alg, String file, int saveIntervalMillis, List<? extends Solution<?>> paretoSolutionList) {
		algorithm = alg;
		seq = 0;
		time = 0;
		this.file = file;
		this.saveIntervalMillis = saveIntervalMillis;
		this.paretoSolutionList = paretoSolutionList;
		this.setDaemon(true);
	}

	@Override
	public void run() {
		// A zero interval turns saving off, and the thread ends without writing anything.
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

			List<DoubleSolution> population = algorithm.getResult();
			
			// For example, with file "results/run" and seq 3, this writes
			// results/run-seq_3-VAR.tsv, -FUN.tsv, -PF-VAR.tsv and -PF-FUN.tsv.
			print(population, String.format("%s-seq_%d", file, seq), paretoSolutionList);
		}
	}
	
	public void print(List<? extends Solution<?>> population, String file, List<? extends Solution<?>> paretoSolutions) {
		Monitor monitor = new Monitor("Printing existing solutions");
		monitor.start();
		
		new SolutionListOutput(population)
		.setSeparator("\t")
		.setVarFileOutputContext(new DefaultFileOutputContext(file + "-VAR.tsv"))
		.setFunFileOutputContext(new DefaultFileOutputContext(file + "-FUN.tsv")).print();
		
		new SolutionListOutput(paretoSolutions)
		.setSeparator("\t")
		.setVarFileOutputContext(new DefaultFileOutputContext(file + "-PF-VAR.tsv"))
		.setFunFileOutputContext(new DefaultFileOutputContext(file + "-PF-FUN.tsv")).print();
		
		monitor.print();
	}
}
