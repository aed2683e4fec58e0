/*
 * Defines a fixed set of evaluation metrics. Each metric pairs a short text nick with a category
 * that separates plain recommendation metrics from georisk ones, and callers read both through the
 * getters.
 */
package utils;

public class Constants {
	public enum MetricType {Georisk, Recommendation};
	
	public static enum Metrics {
		/* Recommendation metrics */
		NDCG("ndcg", MetricType.Recommendation),
		EILD("eild", MetricType.Recommendation),
		EPD("epd", MetricType.Recommendation),
		
		/* Georisk metrics (un-normalized - i.e. production metrics) */
		GeoriskNDCG("georisk-ndcg-prod", MetricType.Georisk),
		GeoriskEILD("georisk-eild-prod", MetricType.Georisk),
		GeoriskEPD("georisk-epd-prod", MetricType.Georisk),
		
		/* Georisk metrics (normalized) */
		GeoriskNDCGnorm("georisk-ndcg-norm", MetricType.Georisk),
		GeoriskEILDnorm("georisk-eild-norm", MetricType.Georisk),
		GeoriskEPDnorm("georisk-epd-norm", MetricType.Georisk);
		
		private String nick;
		private MetricType type;
		
		Metrics(String nick, MetricType type) {
			this.nick = nick;
			this.type = type;
		}
		
		/**
		 * Returns the string given at construction; for example, GeoriskNDCGnorm yields
		 * georisk-ndcg-norm.
		 */
		public String getNick() {
			return nick;
		}
		
		public MetricType getType() {
			return type;
		}
	}
}
