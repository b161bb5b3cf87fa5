package com.evribex.tasksfreemillenium;

/**
 * One row of the WorldClock table: the time-zone id, the city's name and its country.
 */
class CityRecord {

    private final String cityId;
    private final String cityName;
    private final String cityCountry;

    /**
     * Values are kept as given; no field changes after construction.
     */
    CityRecord(String cityId, String cityName, String cityCountry) {
        this.cityId = cityId;
        this.cityName = cityName;
        this.cityCountry = cityCountry;
    }

    String getCityId() {
        return cityId;
    }

    String getCityName() {
        return cityName;
    }

    String getCityCountry() {
        return cityCountry;
    }
}
