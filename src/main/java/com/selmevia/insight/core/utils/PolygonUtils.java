/*
 * Simplifies polygon rings with JTS and finds a center point for a set of coordinates. simplify
 * rebuilds each [x, y] ring as a Path2D, reads its vertices back into a JTS polygon and runs
 * TopologyPreservingSimplifier on it. getMidpoint chooses by point count between returning the
 * point, midPoint and calculateCentroid, which averages vertices and treats Y as a longitude that
 * may wrap across ±180. main parses a bracketed coordinate string and prints its centroid.
 */
package com.selmevia.insight.core.utils;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.simplify.TopologyPreservingSimplifier;

public class PolygonUtils {

    /**
     * Each inner list must be non-empty, else get(0) throws, and must end with a copy of its first
     * point: the close segment adds no coordinate, and JTS rejects a ring that is open or has
     * fewer than four points. One closed ring is returned per input ring, in input order.
     */
    public static List<List<double[]>> simplify(List<List<double[]>> polygons, double tolerance) {
        GeometryFactory gf = new GeometryFactory();
        List<List<double[]>> simplifiedPolygons = new ArrayList<>();

        for (List<double[]> polygon : polygons) {
            Path2D path = new Path2D.Double();
            path.moveTo(polygon.get(0)[0],polygon.get(0)[1]);
            for (int i = 1; i < polygon.size(); i++) {
                path.lineTo(polygon.get(i)[0],polygon.get(i)[1]);
            }

            path.closePath();
            PathIterator iterator = path.getPathIterator(null);
            List<Coordinate> coordinates = new ArrayList<>();
            while (!iterator.isDone()) {
                double[] point = new double[2];
                int type = iterator.currentSegment(point);
                // SEG_CLOSE carries no point, so the loop stops there; each earlier segment is a
                // moveTo or lineTo whose first two slots hold the vertex.
                if (type == PathIterator.SEG_CLOSE) {
                    break;
                }
                coordinates.add(new Coordinate(point[0], point[1]));
                iterator.next();
            }

            Polygon poly = gf.createPolygon(coordinates.toArray(new Coordinate[coordinates.size()]));

            // Vertices within tolerance of the simplified line may be dropped, while the result
            // keeps the ring's topology.
            Geometry simplified = TopologyPreservingSimplifier.simplify(poly, tolerance);

            Coordinate[] simplifiedCoords = simplified.getCoordinates();
            List<double[]> simplifiedPolygon = new ArrayList<>();
            for (Coordinate coord : simplifiedCoords) {
                double [] point= {coord.x,coord.y};
                simplifiedPolygon.add(point);
            }
            simplifiedPolygons.add(simplifiedPolygon);
        }

        return simplifiedPolygons;
    }

    /**
     * Returns the mean of the vertices, not an area-weighted centroid. An empty list throws at
     * get(0). The caller's list is modified when its last point repeats the first, so that point
     * is not counted twice.
     */
    public static Coordinate calculateCentroid(List<Coordinate> coordinates) {
        if(coordinates == null){
            return null;
        }
        if(coordinates.size() == 1){
            return coordinates.get(0);
        }

        //remove last duplicate coordinate
        if(coordinates.get(0).equals(coordinates.get(coordinates.size()-1))) {
            coordinates.remove(coordinates.size() - 1);
        }

        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for(Coordinate c : coordinates) {
            minY = Math.min(minY, c.getY());
            maxY = Math.max(maxY, c.getY());
        }
        // A Y span above 180 is read as a ring crossing ±180 rather than one going the long way
        // round.
        boolean wrap = maxY - minY > 180;

        List<Double> coordX = new ArrayList<Double>();
        List<Double> coordY = new ArrayList<Double>();
        for(Coordinate c : coordinates) {
            coordX.add(c.getX());
            // Y is treated as a longitude: when the ring spans more than 180 degrees, values are
            // shifted into (0, 360] so a ring crossing ±180 averages correctly. Example: 179 and
            // -177 become 179 and 183, average 181, which wraps to -179.
            coordY.add(wrap ? positiveLon(c.getY()) : c.getY());
        }

        double centroidX = calculateCentroid(coordX.toArray());
        double centroidY = calculateCentroid(coordY.toArray());

        // Folds the mean back into [-180, 180]; both branches shift by 360, so 190 becomes -170
        // and -190 becomes 170.
        if(centroidY > 180){
            double diff = centroidY - 180;
            centroidY = -180 + diff;
        }else if(centroidY < -180){
            double diff = Math.abs(centroidY + 180);
            centroidY = 180 - diff;
        }

        return new Coordinate(centroidX,centroidY);
    }

    /**
     * Positive values stay as they are and all others gain 360, so 0 gives 360 and -180 gives 180.
     */
    public static double positiveLon(double lon){
        if(lon>0){
            return lon;
        }
        double dist = Math.abs(-180 - lon);
        return 180 + dist;
    }

    /**
     * An empty array would give 0/0, which is NaN, but the caller above always passes at least one
     * value.
     */
    private static double calculateCentroid(Object [] coordinates) {
        double sum = 0;
        int n = coordinates.length;

        for (Object coord : coordinates) {
            sum += (Double)coord;
        }

        return sum / n;
    }

    /**
     * Averages each axis directly, so (0, 10) and (2, 20) give (1, 15), with no ±180 handling for
     * Y.
     */
    public static Coordinate midPoint(Coordinate p1, Coordinate p2){
        return new Coordinate((p1.x+p2.x)/2, (p1.y+p2.y)/2);
    }

    /**
     * Three or more points go to calculateCentroid, which may drop a closing duplicate from this
     * same list.
     */
    public static Coordinate getMidpoint(List<Coordinate> coordinates){
        if(coordinates == null || coordinates.size() == 0){
            return null;
        }else if(coordinates.size() == 1){
            return coordinates.get(0);
        }else if(coordinates.size() == 2){
            return midPoint(coordinates.get(0), coordinates.get(1));
        }else{
            return calculateCentroid(coordinates);
        }
    }

    public static void main(String[] args) {

            // Example usage
            String coordinatesString = "[-98.722405, 29.534705], [-98.723379, 29.478152], [-98.70586, 29.454416], " +
                    "[-98.648967, 29.440186], [-98.592107, 29.430102], [-98.541998, 29.417559], " +
                    "[-98.48007, 29.408863], [-98.42283, 29.393544], [-98.34922, 29.38483], " +
                    "[-98.334861, 29.411752], [-98.329294, 29.465618], [-98.398129, 29.498721], " +
                    "[-98.462956, 29.511874], [-98.53567, 29.51826], [-98.612035, 29.526823], " +
                    "[-98.678508, 29.53797], [-98.722405, 29.534705]";

            // polygon crossing the International Date Line
            coordinatesString = "[1.5326602265923697, -178.75440111747548], [-0.46271434098247255, -172.52423005129188], [0.8572277416337784, -176.1164814384032], [1.1680807875277992, -177.0758995885384], [1.4490387225620225, -177.95558629722524], [1.7264899279906132, -178.82338487715984], [1.99515853634297, -179.6661826318521], [2.2866297884835376, 179.42277361905766], [2.8777950539291197, 177.58796583254224], [1.5326602265923697, -178.75440111747548]";


            List<Coordinate> coordinateList = new ArrayList<>();

            // After the outer brackets are stripped, splitting on "], [" leaves "x, y" pairs, each
            // parsed into one Coordinate.
            coordinatesString = StringUtils.removeEnd(StringUtils.removeStart(coordinatesString, "["), "]");
            String[] coordinateStrings = coordinatesString.split("\\], \\[");
            for (String coordinateString : coordinateStrings) {
                String[] values = coordinateString.split(", ");
                double x = Double.parseDouble(values[0]);
                double y = Double.parseDouble(values[1]);
                Coordinate coordinate = new Coordinate(x, y);
                coordinateList.add(coordinate);
            }

        for(Coordinate coordinate : coordinateList){
            System.out.println(coordinate);
        }

            // The sample ring's Y values lie on both sides of ±180, so calculateCentroid takes its
            // wrap branch.
            System.out.println("center: " + PolygonUtils.calculateCentroid(coordinateList));

    }
}
