/**
 * Pairs a vertex with its probability and degree so vertices can be ordered by the ratio
 * probability divided by degree. compareTo reverses the natural order, so an ascending sort puts
 * the highest ratio first; for example, ratios 0.2 and 0.5 sort as 0.5 then 0.2. Comparing with an
 * object that is not a cell throws ClassCastException.
 */
public class cell implements Comparable {
    private String vertex;
    private Double probability;
    private Double degree;

    public cell(String vertex, Double probability, Double degree) {
        this.vertex = vertex;
        this.probability = probability;
        this.degree = degree;
    }

    public String getVertex() {
        return this.vertex;
    }

    public double getProbability() {
        return this.probability;
    }

    public double getDegree() {
        return this.degree;
    }

    @Override
	public int compareTo(Object o) throws ClassCastException {
        double this_score = this.probability / this.degree;
    	double other_score = ((cell) o).getProbability() / ((cell) o).getDegree();
    	if (this_score < other_score) {
    		return 1;
    	} else if (this_score == other_score) {
    		return 0;
    	} else {
    		return -1;
    	}
	}
}
