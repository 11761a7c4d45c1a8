import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Finds a cluster around one starting vertex with two local methods and keeps the one of lower
 * conductance.
 */
public class localCommunityFinder {
    // represents network where key is the start node of an edge
    // and values correspond to end node alongside distance
    private static Hashtable<String, HashSet<Edge>> network;
    /**
     * Degree is the sum of edge weights; totalVolume sums all degrees, so each undirected edge
     * counts twice.
     */
    private static Hashtable<String, Double> degreeTable;
    private static double totalVolume;
    private static String startingVertex;
    private static boolean isWeighted;

    /**
     * Arguments in order: network file, starting vertex, minimum size c, maximum size C, whether
     * the starting vertex must be in the cluster, output file. Any argument other than "true" in
     * the fifth place means false.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        // initialise arguments from command line
        String filename;
        String startingNode;
        int c;
        int C;
        boolean vertexInCluster;
        String clusterFile;
        try {
            filename = args[0];
            startingNode = args[1];
            c = Integer.parseInt(args[2]);
            C = Integer.parseInt(args[3]);
            vertexInCluster = Boolean.parseBoolean(args[4]);
            clusterFile = args[5];
        } catch(Exception e) {
            System.out.println("invalid arguments, see usage");
            return;
        }

        // add edges to network and check network file is valid
        try {
            initializeNetwork(filename, startingNode);
        } catch(Exception e) {
            System.out.println("invalid network file");
            return;
        }
        if(!isValidNetwork()) {
            System.out.println("invalid network file");
            return;

        }
        if (!containsStartingVertex()) {
            System.out.println("the network does not contain the starting vertex");
            return;
        }

        // run both algorithms and pick cluster which has smallest conductance
        HashSet<String> cluster;
        try {
            HashSet<String> cluster1 = runNibble(c, C, vertexInCluster);
            HashSet<String> cluster2 = runPageRankNibble(c, C, vertexInCluster);
            cluster = new HashSet<String>();
            // An empty result from one method means the other one is used; if both are empty the
            // cluster stays empty.
            if(cluster1.size() == 0) {
                cluster = cluster2;
            }
            else if(cluster2.size() == 0) {
                cluster = cluster1;
            }
            else {
                // On equal conductance the PageRank result is kept.
                if(computeConductance(cluster1) < computeConductance(cluster2)) {
                    cluster = cluster1;
                }
                else {
                    cluster = cluster2;
                }
            }
        } catch (Exception e) {
            System.out.println("error finding cluster");
            return;
        }

        // if no community is found print out message
        if(cluster.size() == 0) {
            System.out.println("no cluster can be found which fits your constraints");
            return;
        }

        int clusterSize = cluster.size();
        double conductance = computeConductance(cluster);
        String outSource = getStartingVertex();
        BufferedWriter writer = new BufferedWriter(new FileWriter(clusterFile));
        // write the source vertex first if it is inside the community
        if(cluster.contains(outSource)) {
            writer.write(outSource);
            writer.newLine();
            cluster.remove(outSource);
        }
        for (String vertex: cluster) {
            writer.write(vertex);
            writer.newLine();
        }
        writer.close();
        System.out.println("cluster statistics:");
        System.out.println("size: " + clusterSize);
        System.out.println("conductance: " + conductance);
        System.out.println("the nodes in the cluster have been written to " + clusterFile);
    }

    // initialise network from edge file
    private static double freedom = 100;
    /**
     * Each line is tab-separated source, sink and optional weight. Lines with fewer than two or
     * more than three fields are skipped, and edges with weight zero or less are dropped. Each
     * kept edge is stored in both directions. The starting vertex is matched ignoring case, keeps
     * the spelling from the file, and the first match wins.
     */
    private static void initializeNetwork(String filename, String startingNode) throws Exception {
        isWeighted = false;
        network = new Hashtable<String, HashSet<Edge>>();
        BufferedReader reader = new BufferedReader(new FileReader(filename));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] terms = line.split("\t");
            if (terms.length < 2 || terms.length > 3) continue;
            String source = terms[0];
            String sink = terms[1];
            if (source.length() == 0 || sink.length() == 0) {
                reader.close();
                throw new InvalidFileFormatException("invalid file format");
            }
            Double distance;
            if (terms.length > 2) {
                try {
                    distance = Double.parseDouble(terms[2]);
                    isWeighted = true;
                } catch(Exception e) {
                    reader.close();
                    throw new InvalidFileFormatException("invalid file format");
                }
            } else {
                distance = 1.0;
            }
            if(distance > 0) {
                addEdge(source, sink, distance, network);
                addEdge(sink, source, distance, network);
                // update source node
                if (startingVertex == null) {
                    if (source.equalsIgnoreCase(startingNode)) {
                        startingVertex = source;
                    }
                    else if (sink.equalsIgnoreCase(startingNode)) {
                        startingVertex = sink;
                    }
                }
            }

        }
        reader.close();
        // Degrees can only be summed once every edge has been read.
        makeDegreeTable();
    }

    // add data to network
    private static void addEdge(String i, String j, Double distance, Hashtable<String, HashSet<Edge>> network) {

        HashSet<Edge> neighbours;
        if(!network.containsKey(i)) {
            neighbours = new HashSet<Edge>();
        }
        else {
            neighbours = network.get(i);
        }

        Edge e = new Edge(j, distance);
        neighbours.add(e);
        network.put(i, neighbours);
    }

    // make degree table from the edge file
    private static void makeDegreeTable() {
        degreeTable = new Hashtable<String, Double>();
        totalVolume = 0;
        Enumeration<String> enumeration = network.keys();
        while(enumeration.hasMoreElements()) {
            String i = enumeration.nextElement();
            double degree = 0;
            for(Edge e : network.get(i)) {
                degree += e.getDistance();
            }
            totalVolume += degree;
            degreeTable.put(i, degree);
        }
    }

    // helper functions to verify network input

    private static boolean isValidNetwork() {
        // False when no edge with a positive weight was read.
        return(totalVolume > 0);
    }

    private static boolean containsStartingVertex() {
        return(startingVertex != null);
    }

    private static String getStartingVertex() {
        return startingVertex;
    }

    // find cluster in graph according to the nibble algorithm
    private static HashSet<String> runNibble(int c, int C, boolean vertexInCluster) {
        //initialise variables required for algorithm
        HashSet<String> cluster = new HashSet<String>();
        double conductance = 1;
        double averageDegree = totalVolume / network.size();
        // At least 100 steps, or 5% of the vertex count when larger: 10,000 vertices give 500
        // steps.
        double limit = Math.max(100,network.size() * 0.05);
        // With C = 50 and average degree 4: 1 / (50 * 4 * 100) = 0.00005.
        double epsilon = (1.0)/(C * averageDegree * freedom);

        // initialise table for the distribution during the algorithm
        Hashtable<String, Double> p = new Hashtable<String, Double>();

        // add starting node
        p.put(startingVertex, 1.0);
        // run algorithm and find cluster in each step
        for(int t=0;t<limit;t++) {
            // Stops early once rounding has dropped every vertex.
            if(p.size() == 0) break;
            // sort values according to ratio p(u) / d(u)
            Vector<String> sortedVertices;
            if(vertexInCluster)
                sortedVertices = sortConstrainedDistribution(p, startingVertex);
            else
                sortedVertices = sortDistribution(p);

            // check all prefixes in sorted list to find cluster
            // of minimum conductance which fits constraints
            HashSet<String> cluster_temp = checkConductancePrime(sortedVertices, c, C, vertexInCluster);
            // An empty candidate gives 0/0 = NaN, which fails the comparison below and is ignored.
            double conductance_temp = computeConductance(cluster_temp);
            // Starting from 1 means a candidate must have conductance at most 1; on ties the later
            // step wins.
            if (conductance_temp <= conductance) {
                // update cluster if new cluster has better conductance
                // than any found on previous iterations
                conductance = conductance_temp;
                cluster = cluster_temp;
            }

            // update distribution and drop any value which is too small
            Hashtable<String, Double> pTilda = updateDistribution(p);
            p = roundDistribution(pTilda, epsilon);
        }
        return cluster;
    }


    // find conductance for a given cluster
    private static double computeConductance(HashSet<String> cluster) {
        double totalDegree = 0;
        double boundarySize = 0;

        for(String i : cluster) {
            HashSet<Edge> neighbours = network.get(i);
            totalDegree += degreeTable.get(i);

            for(Edge j : neighbours) {
                if(!cluster.contains(j.getNode())) {
                    boundarySize += j.getDistance();
                }
            }
        }
        return boundarySize / Math.min(totalDegree, totalVolume - totalDegree);
    }

    // helper algorithm to sort a probability distribution according to ratio p(u) / d(u)
    private static Vector<String> sortDistribution(Hashtable p) {
        cell[] sortedArray = new cell[p.size()];
        Enumeration<String> enumeration = p.keys();
        int index = 0;
        while(enumeration.hasMoreElements()) {
            String vertex = enumeration.nextElement();
            double prob = (Double) p.get(vertex);
            double deg = degreeTable.get(vertex);
            cell vertexCell = new cell(vertex, prob, deg);
            sortedArray[index] = vertexCell;
            index++;
        }
        Arrays.sort(sortedArray);
        Vector<String> sortedVertices = new Vector<String>();
        for(int i=0;i<sortedArray.length;i++) {
            sortedVertices.add(sortedArray[i].getVertex());
        }
        return sortedVertices;
    }

    // helper algorithm to sort a probability distribution according to ratio p(u) / d(u)
    // that keeps source in the first element
    private static Vector<String> sortConstrainedDistribution(Hashtable p, String source) {
        cell[] sortedArray = new cell[p.size()];
        Enumeration<String> enumeration = p.keys();
        int index = 0;
        while(enumeration.hasMoreElements()) {
            String vertex = enumeration.nextElement();
            double prob = (Double) p.get(vertex);
            double deg = degreeTable.get(vertex);
            cell vertexCell = new cell(vertex, prob, deg);
            sortedArray[index] = vertexCell;
            index++;
        }
        Arrays.sort(sortedArray);
        Vector<String> sortedVertices = new Vector<String>();
        sortedVertices.add(source);
        for(int i=0;i<sortedArray.length;i++) {
            String vertex = sortedArray[i].getVertex();
            if(!vertex.equals(source)) sortedVertices.add(vertex);
        }
        return sortedVertices;
    }

    // according to the nibble algorithm check every prefix of a sorted distribution
    // to find the cluster of minimum conductance that fits the constraints
    private static HashSet<String> checkConductance(Vector<String> sorted, double volume, int c, int C) {
        double conductance = 1;
        double boundary = 0;
        double totalDegree = 0;
        HashSet<String> cluster = new HashSet<String>();
        HashSet<String> cluster_prime = new HashSet<String>();


        for(int i=0;i<sorted.size();i++) {
            String vertex = sorted.get(i);
            double externalDegree = 0;
            double internalDegree = 0;
            for(Edge e : network.get(vertex)) {
                if(cluster.contains(e.getNode())) {
                    internalDegree += e.getDistance();
                }
                else {
                    externalDegree += e.getDistance();
                }
            }
            cluster.add(vertex);
            boundary -= internalDegree;
            boundary += externalDegree;
            totalDegree += degreeTable.get(vertex);
            double conductance_temp = boundary / Math.min(totalDegree, volume - totalDegree);
            // add constraints
            if(cluster.size() >= c && cluster.size() <= C) {
                if (conductance_temp <= conductance) {
                    cluster_prime = (HashSet<String>) cluster.clone();
                    conductance = conductance_temp;
                }
            }
        }
        return(cluster_prime);
    }

    // same function as above but evaluates the largest connected
    // component of each prefix instead of the prefix itself

    private static HashSet<String> checkConductancePrime(Vector<String> sorted, int c, int C, boolean vertexInCluster) {
        double conductance = 1;
        HashSet<String> cluster = new HashSet<String>();
        HashSet<String> cluster_prime = new HashSet<String>();


        for(String i : sorted) {
            cluster.add(i);
            HashSet<String> component = getLargestComponent(cluster, vertexInCluster);

            double conductance_temp = computeConductance(component);
            int size_component = component.size();
            if (size_component > C) {
                return cluster_prime;
            }
            // add constraints
            if(size_component >= c) {
                // On ties the larger, later prefix wins.
                if (conductance_temp <= conductance) {
                    cluster_prime = component;
                    conductance = conductance_temp;
                }
            }
        }
        return(cluster_prime);
    }


    // algorithm to update distribution according to formula
    private static Hashtable updateDistribution(Hashtable p) {
        Hashtable<String, Double> pTilda = new Hashtable<String, Double>();
        Enumeration<String> enumeration = p.keys();
        // for each vertex with probability in distribution, spread its
        // probability into pTilda
        while(enumeration.hasMoreElements()) {
            String vertex = enumeration.nextElement();
            Double probability = (Double) p.get(vertex);
            // staying still is 1/2 total probability
            augmentDistribution(pTilda, vertex, probability * 0.5);
            // rest is divided up amongst the neighbours
            HashSet<Edge> neighbours = network.get(vertex);
            double degree = 0;
            for(Edge e : neighbours) {
                degree += e.getDistance();
            }
            for(Edge e : neighbours) {
                augmentDistribution(pTilda, e.getNode(), e.getDistance() / degree * probability * 0.5);
            }
        }
        return pTilda;
    }

    // helper algorithm which will either set the value of a vertex in the distribution
    // if it does not exist or will add the value on to a vertex if it already exists
    private static void augmentDistribution(Hashtable p, String vertex, Double value) {
        Double temp;
        if(!p.containsKey(vertex)) {
            temp = 0.0;
        }
        else {
            temp = (Double) p.get(vertex);
        }
        p.put(vertex, temp + value);
    }

    // goes over distribution and drops any vertex whose ratio p(u) / d(u) is less than epsilon
    private static Hashtable roundDistribution(Hashtable pTilda, double epsilon) {
        Hashtable<String, Double> p = new Hashtable<String, Double>();
        Enumeration<String> enumeration = pTilda.keys();
        while(enumeration.hasMoreElements()) {
            String vertex = enumeration.nextElement();
            Double pVertex = (Double) pTilda.get(vertex);
            Double degree = degreeTable.get(vertex);
            if(degree > 0) {
                if(pVertex / degree >= epsilon) {
                    p.put(vertex, pVertex);
                }
            }
        }
        return p;
    }

    // find component of largest size in graph.
    // if the source vertex must be in the cluster, return its component instead
    private static HashSet<String> getLargestComponent(HashSet<String> nodes, boolean vertexInCluster) {
        HashSet<String> component;
        HashSet<String> largestComponent = new HashSet<String>();
        Hashtable<String, HashSet<Edge>> subgraph = getInducedSubgraph(nodes);
        if(vertexInCluster) {
            component = getComponent(startingVertex, subgraph);
            return component;
        }
        Vector<String> verticesInSubgraph = new Vector<String>();
        Enumeration<String> enumeration = subgraph.keys();
        while(enumeration.hasMoreElements()) {
            verticesInSubgraph.add(enumeration.nextElement());
        }
        while(verticesInSubgraph.size() > 0) {
            component = getComponent(verticesInSubgraph.get(0), subgraph);
            if(component.size() > largestComponent.size()) {
                largestComponent = (HashSet<String>) component.clone();
            }
            for(String vertex : component) {
                // Vector.remove(Object) drops the first occurrence; each vertex appears once here.
                verticesInSubgraph.remove(vertex);
            }
        }
        return largestComponent;
    }

    // compute subgraph of nodes in cluster
    private static Hashtable<String, HashSet<Edge>> getInducedSubgraph(HashSet<String> nodes) {
        Hashtable<String, HashSet<Edge>> subgraph = new Hashtable<String, HashSet<Edge>>();
        for(String node : nodes) {
            for(Edge e : network.get(node)) {
                if(nodes.contains(e.getNode())) {
                    addEdge(node, e.getNode(), e.getDistance(), subgraph);
                }
            }
        }
        return subgraph;
    }

    // compute component which contains the given source vertex
    private static HashSet<String> getComponent(String source, Hashtable<String, HashSet<Edge>> graph) {
        HashSet<String> component = new HashSet<String>();
        // A source with no entry in the graph yields an empty component.
        if(!graph.containsKey(source)) return component;

        Vector<String> nodes = new Vector<String>();
        nodes.add(source);
        component.add(source);

        while(!nodes.isEmpty()) {
            String curr = nodes.get(0);
            nodes.remove(0);
            for(Edge neighbour : graph.get(curr)) {
                String neighbourNode = neighbour.getNode();
                if(!component.contains(neighbourNode)) {
                    nodes.add(neighbourNode);
                    component.add(neighbourNode);
                }
            }
        }
        return component;
    }

    // predict cluster according to page rank approximation with teleport probability 0.02
    private static HashSet<String> runPageRankNibble(int c, int C, boolean vertexInCluster) {
        HashSet<String> cluster;
        int size = network.size();
        double averageDegree = totalVolume / size;
        double epsilon = (1.0)/(C * averageDegree * freedom);
        double teleportProbability = 0.02;
        Hashtable<String, Double> p = approximatePr(epsilon, teleportProbability);
        Vector<String> sortedVertices = sortDistribution(p);
        cluster = checkConductancePrime(sortedVertices, c, C, vertexInCluster);
        return(cluster);
    }

    // pagerank-nibble algorithm according to the local algorithm
    private static Hashtable approximatePr(double epsilon, double teleportProbability) {
        Hashtable<String, Double> residuals = new Hashtable<String, Double>();
        residuals.put(startingVertex, 1.0);
        Hashtable<String, Double> probabilities = new Hashtable<String, Double>();
        HashSet<String> Q = new HashSet<String>();
        if(residuals.get(startingVertex) >= epsilon * degreeTable.get(startingVertex)) {
            Q.add(startingVertex);
        }
        while(Q.size() > 0) {
            push(Q, residuals, probabilities, epsilon, teleportProbability);
        }
        return probabilities;
    }

    // push algorithm used in approximating pagerank distribution from
    // local algorithm
    private static void push(HashSet Q, Hashtable residuals, Hashtable probabilities, double epsilon, double teleportProbability) {
        // The iterator yields an arbitrary element, so push order, and with it the exact result,
        // depends on set iteration order.
        String vertex  = (String) Q.iterator().next(); // poll
        Q.remove(vertex);
        double mass = (Double) residuals.get(vertex);
        augmentDistribution(probabilities, vertex, teleportProbability * mass);
        double distribution = ((1-teleportProbability)*mass) / 2;
        // update mass which doesn't move to same value as moves away
        residuals.put(vertex, distribution);
        // if still at or above limit then need to add vertex back to queue
        if(distribution >= epsilon * degreeTable.get(vertex)) {
            Q.add(vertex);
        }
        HashSet<Edge> neighbours = network.get(vertex);
        double degree = 0;
        for(Edge e : neighbours) {
            degree += e.getDistance();
        }
        // then spread rest to neighbours
        for (Edge e : neighbours) {
            String neighbour = e.getNode();
            augmentDistribution(residuals, neighbour, ((e.getDistance()/degree) * distribution));
            if(((Double )residuals.get(neighbour)) >= epsilon * degreeTable.get(neighbour)) {
                // The set ignores a vertex that is already queued.
                Q.add(neighbour);
            }

        }
    }

}
