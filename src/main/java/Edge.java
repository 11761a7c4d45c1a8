/**
 * Holds one end of a weighted adjacency: the neighbouring node and the edge weight. Equality and
 * hashing use only the node, so a set keeps one edge per neighbour.
 */
public class Edge {
    String node;
    Double distance;

    public Edge(String node, Double distance) {
        this.node = node;
        this.distance = distance;
    }

    public String getNode() {
        return this.node;
    }

    public Double getDistance() {
        return this.distance;
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof Edge && this.node.equals(((Edge) that).getNode());
    }

    @Override
    public int hashCode() {
        return node.hashCode();
    }
}
