/*
 * Data objects for a status record read from the Firebase Realtime Database: a status code,
 * arrival and departure times as nullable Longs, a string-to-boolean map, a location name, and
 * nested location details with map coordinates. Each class exposes public fields and a no-argument
 * constructor so Firebase can map stored children onto them by name. @IgnoreExtraProperties on the
 * outer class lets extra stored keys pass without error.
 */
package com.zenlenia.whereisxur.datamodels;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;

@IgnoreExtraProperties
public class XurInfo {
    public int status;
    public Long arrivalTime;
    public Long departureTime;
    public HashMap<String, Boolean> forceUpdateInfo;
    public String location;
    public XurInfo.LocationDetails locationDetails;



    /**
     * Firebase uses this constructor when it deserializes a record; fields keep Java defaults
     * (status 0, the rest null) until they are filled.
     */
    public XurInfo() {
    }

    public XurInfo(int status, Long arrivalTime, Long departureTime, HashMap<String, Boolean> forceUpdateInfo, String location, LocationDetails locationDetails) {
        this.status = status;
        this.arrivalTime = arrivalTime;
        this.forceUpdateInfo = forceUpdateInfo;
        this.location = location;
        this.departureTime = departureTime;
        this.locationDetails = locationDetails;
    }

    /**
     * Pairs a version string with a nullable Boolean flag, while the outer class stores its
     * force-update data as a plain string-to-boolean map.
     */
    public static class ForceUpdateInfo {
        public String version;
        public Boolean forceUpdate;

        public ForceUpdateInfo() {
        }

        public ForceUpdateInfo(String version, Boolean forceUpdate) {
            this.version = version;
            this.forceUpdate = forceUpdate;
        }
    }

    public static class LocationDetails{
        public String instructionalText;
        public int mapNo;
        public Coordinates coordinates;
        public String mapUrl;
        public String proposition;

        public LocationDetails() {
        }

        /**
         * Parameters come in a different order from the fields: proposition is third, before
         * coordinates, so positional callers must follow this signature and not the declaration
         * order.
         */
        public LocationDetails(String instructionalText, int mapNo, String proposition,Coordinates coordinates, String mapUrl) {
            this.instructionalText = instructionalText;
            this.mapNo = mapNo;
            this.coordinates = coordinates;
            this.mapUrl = mapUrl;
            this.proposition = proposition;
        }

        public static class Coordinates{
            public int valueX;
            public int valueY;

            public Coordinates() {
            }

            public Coordinates(int valueX, int valueY) {
                this.valueX = valueX;
                this.valueY = valueY;
            }
        }
    }
}
