package metrics;

import es.uam.eps.ir.ranksys.core.Recommendation;
import es.uam.eps.ir.ranksys.metrics.AbstractRecommendationMetric;
import es.uam.eps.ir.ranksys.metrics.rel.RelevanceModel;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * GeoRisk of one system from a score matrix with queries as rows and systems as columns. alpha
 * adds extra weight to queries where a system falls below its expected score.
 */
public class Georisk<U, I> extends AbstractRecommendationMetric<U, I> {

    private double mat[][];
    private double alpha;
    private int evaluatedSystemPosition;
    private RelevanceModel<U, I> relModel;
    
    public Georisk(double mat[][], double alpha, int evaluatedSystemPosition, int cutoff, RelevanceModel<U, I> relModel){
    	this.mat = mat;
    	this.alpha = alpha;
    	this.evaluatedSystemPosition = evaluatedSystemPosition;
    	this.relModel = relModel;
    }
  
    @Override
    public double evaluate(Recommendation<U, I> recommendation) {
        //nsistemas = array de columnas = array[0].length
        //nqueries = array de filas = array.length
        int numSystems = this.mat[0].length;
        int numQueries = this.mat.length;
        
        double[] Tj = new double[numQueries];
        double[] Si = new double[numSystems];
        double[] Geo = new double[numSystems];
        double[] z = new double[numSystems];
        
        for(int i=0; i<numSystems; ++i){
        	Si[i]=0.0;
        	//Si
        	for(int j=0; j<numQueries; ++j){
        		Si[i] += mat[j][i];
        	}
        }
        double N = 0.0;
        for(int i=0; i<numQueries; ++i){
        	Tj[i]=0.0;
        	//Tj + N
        	for(int j=0; j<numSystems; ++j){
        		Tj[i] += mat[i][j];
        	}
        	N = N + Tj[i];
        }
        
        // z-risk per system; queries below expectation are weighted by (1 + alpha)
        for(int i=0; i<numSystems; ++i){
        	double zi = 0.0;
        	for(int j=0; j<numQueries; ++j){
        		// This is the expected score if systems and queries were independent. Example:
        		// Si=6, Tj=3, N=12 gives eij=1.5.
        		double eij = N == 0 ? 0 : Si[i] * (Tj[j]/N);
        		double xij_eij = mat[j][i]-eij;
        		double ziq = 0.0;
        		// A zero eij adds 0 instead of dividing by zero. If every score is 0, N is 0 and
        		// eij is taken as 0, so the result is 0.
        		if(eij != 0){
        			ziq = (xij_eij)/Math.sqrt(eij);
        		}
        		if(xij_eij < 0)
        			ziq = (1+this.alpha)*ziq;        		
        		zi+=ziq;
        	}
        	z[i] = zi;
        }

        for(int i=0; i<numSystems; ++i){
        	NormalDistribution norm = new NormalDistribution();
        	// The mean z over queries is mapped through the standard normal CDF into (0,1). Geo is
        	// then sqrt(mean score × that probability).
        	double ncd = norm.cumulativeProbability(z[i]/numQueries);
        	Geo[i] = Math.sqrt((Si[i]/numQueries)*ncd);
        }

    	return Geo[this.evaluatedSystemPosition];
    }
}
