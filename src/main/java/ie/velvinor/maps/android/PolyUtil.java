package ie.velvinor.maps.android;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Path hit-testing that says where on the path a location lies, unlike android-maps-utils'
 * PolyUtil, which only says whether it does.
 */
public class PolyUtil {

    /**
     * Finds the first segment of the path that passes within tolerance metres of the point and
     * returns the index of that segment's vertex nearer to the point, or -1 if no segment is that
     * close. A one-point path matches when the point is within tolerance of it.
     */
    public static int isLocationOnPath(LatLng point, List<LatLng> polyline, boolean geodesic, double tolerance) {
        if (polyline.size() == 1) {
            return SphericalUtil.computeDistanceBetween(point, polyline.get(0)) <= tolerance ? 0 : -1;
        }

        for (int i = 0; i < polyline.size() - 1; i++) {
            LatLng start = polyline.get(i);
            LatLng end = polyline.get(i + 1);
            if (com.google.maps.android.PolyUtil.isLocationOnPath(point, Arrays.asList(start, end), geodesic, tolerance)) {
                double toStart = SphericalUtil.computeDistanceBetween(point, start);
                double toEnd = SphericalUtil.computeDistanceBetween(point, end);
                return toStart <= toEnd ? i : i + 1;
            }
        }
        return -1;
    }
}
