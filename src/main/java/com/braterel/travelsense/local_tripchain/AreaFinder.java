package com.braterel.travelsense.local_tripchain;

import android.content.Context;
import android.util.JsonReader;

import com.braterel.travelsense.R;
import com.braterel.travelsense.logging.LoggerManager;
import com.braterel.travelsense.util.Rectangle;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Reads travelling area polygons from json-file and checks which area contains given coordinates
 */

public class AreaFinder {
    public static final int LAYER_ID = 100;

    /**
     * Lazy singleton without synchronization; two threads calling getInstance first together can
     * build two instances.
     */
    private static AreaFinder _instance;
    private final String ID_PROPERTY = "id";
    private final String CRITERIA_PROPERTY = "l";

    private List<Rectangle> areaData;
    private Rectangle boundingBox;

    private final Context mCtx;

    private Logger logger;
    private int prevHitIndex;

    // private constructor for AreaFinder
    private AreaFinder(Context context) {
        mCtx = context;
    }

    /**
     * The Context given on first call is kept for the process lifetime; later arguments are
     * ignored.
     */
    public static AreaFinder getInstance(Context mCtx) {
        if (_instance == null) {
            _instance = new AreaFinder(mCtx);
            _instance.init();
        }
        return _instance;
    }

    /**
     * Parses a GeoJSON FeatureCollection into one Rectangle per polygon ring, growing a shared
     * bounding box; on a parse error areaData keeps whatever was read before it.
     */
    private void init() {
        this.logger = LoggerManager.getLogger(AreaFinder.class);

        InputStream areaFileStream = mCtx.getResources().openRawResource(R.raw.aluejako_20191011);
        JsonReader areaJsonReader = null;
        try {
            areaJsonReader = new JsonReader(new InputStreamReader(areaFileStream, StandardCharsets.UTF_8));
            this.boundingBox = new Rectangle();
            this.areaData = new ArrayList<>();

            String geoJsonType = "";
            // Not reset per feature, so a feature lacking "l" or "id" inherits the previous
            // feature's value.
            int areaCriteria = -1;
            int areaId = -1;

            areaJsonReader.beginObject();
            String currentName;

            // First advance to "features" array
            do {currentName = areaJsonReader.nextName();
                if (!currentName.equals("features")) {
                    areaJsonReader.skipValue();
                }
            } while (!currentName.equals("features"));
            areaJsonReader.beginArray();

            // Then loop through elements in the array
            while(areaJsonReader.hasNext()) {
                areaJsonReader.beginObject();
                // Advance to properties element
                do {currentName = areaJsonReader.nextName();
                    if (!currentName.equals("properties")) {
                        areaJsonReader.skipValue();
                    }
                } while (!currentName.equals("properties"));
                // Now we can read object properties into memory
                areaJsonReader.beginObject();
                while (areaJsonReader.hasNext()) {
                    String prop = areaJsonReader.nextName();
                    if (prop.equals(CRITERIA_PROPERTY)) {
                        areaCriteria = areaJsonReader.nextInt();
                    }
                    if (prop.equals(ID_PROPERTY)) {
                        areaId = areaJsonReader.nextInt();
                    }
                }
                areaJsonReader.endObject();
                // Advance to geometry object
                while(!areaJsonReader.nextName().equals("geometry")) {}
                areaJsonReader.beginObject();
                // In each geometry object advance until coordinates array object
                do {currentName = areaJsonReader.nextName();
                    if (currentName.equals("type")) {
                        geoJsonType = areaJsonReader.nextString();
                    }
                } while (!currentName.equals("coordinates"));
                areaJsonReader.beginArray();
                // GeoJSON multipolygon objects are also parsed as Polygons
                while (areaJsonReader.hasNext()) {
                    // Go around one level when reading GeoJSON multipolygon
                    if (geoJsonType.equals("MultiPolygon")) {
                        areaJsonReader.beginArray();
                    }
                    areaJsonReader.beginArray();
                    // When coordinate array of ring is found
                    Rectangle poly = new Rectangle(areaJsonReader, areaId, areaCriteria);
                    // Calculate bounding box to speed-up filtering
                    boundingBox.extendWithRectangle(poly);
                    this.areaData.add(poly);
                    areaJsonReader.endArray();
                    if (geoJsonType.equals("MultiPolygon")) {
                        areaJsonReader.endArray();
                    }
                }
                areaJsonReader.endArray();
                areaJsonReader.endObject();
                areaJsonReader.endObject();
            }
            areaJsonReader.endArray();
            areaJsonReader.endObject();
            // Set search start point for finding area id to middle of the list
            this.prevHitIndex = this.areaData.size() / 2;

        } catch (Exception e) {
            logger.error("Exception while reading area file: {}", e.toString());
        } finally {
            try {
                if (areaJsonReader != null) {
                    areaJsonReader.close();
                }
                areaFileStream.close();
            } catch (Exception e) {
                logger.error("Exception while closing Area file: {}", e.toString());
            }
        }
    }

    /**
     * Returns id and criteria -1 when the point is outside the bounding box or in no area.
     */
    public AreaResult getArea(double x, double y) {
        Rectangle hit = null;
        int areaId = -1;
        int areaCriteria = -1;
        boolean overlap = false;

        // If parsing failed before areaData was created, this throws NullPointerException.
        int listSize = areaData.size();
        if (boundingBox.isIn(x, y)) {
            // Start search from the location of previous hit
            int areaIndex = 0;

            // Offset from the previous hit index, advanced once per loop round
            int iterationStep = 0;
            // Search alternately forwards and backwards until the whole list is scanned
            // or an area containing the given coordinates is found
            int plussIteration = 0;
            int minusIteration = 1;
            // Probes prevHitIndex, +1, -1, +2, -2 ... with wraparound; plussIteration counts both
            // directions so about listSize entries are probed. Example with 10 entries and
            // prevHitIndex 5: 5, 6, 4, 7, 3, ...
            do {
                // Search forwards
                areaIndex = (this.prevHitIndex + iterationStep++) % listSize;
                hit = this.areaData.get(areaIndex);
                plussIteration++;
                if (hit.isIn(x, y)) {
                    overlap = true;
                    break;
                } else if(iterationStep > 1){
                    // Search backwards
                    areaIndex = this.prevHitIndex - minusIteration++;
                    if (areaIndex < 0) {
                        areaIndex += listSize;
                    }
                    hit = this.areaData.get(areaIndex);
                    plussIteration++;
                    if (hit.isIn(x, y)){
                        overlap = true;
                    }
                }
            } while (plussIteration < listSize && overlap == false);

            // The hit index becomes the next start, as consecutive points are likely in the same
            // area.
            if (overlap) {
                areaId = hit.getAreaId();
                areaCriteria = hit.getCriteria();
                // Set location of previous area hit for speed-up
                this.prevHitIndex = areaIndex;
            }
        }

        return new AreaResult(areaId, areaCriteria);
    }

    public int getSize() {
        return this.areaData.size();
    }
}
