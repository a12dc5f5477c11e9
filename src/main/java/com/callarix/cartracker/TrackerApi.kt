/*
 * Declares the tracker backend's HTTP endpoints as a Retrofit interface of suspend functions, so
 * Retrofit generates the implementation and each call suspends until its response body is parsed.
 * Most endpoints are keyed by a device IMEI placed in the path. A non-2xx status makes these calls
 * throw, except unshare, which returns the raw Response.
 */
package com.callarix.cartracker

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface TrackerApi {

  @POST("api/login")
  suspend fun login(@Body request: LoginRequest): LoginResponse

  @POST("api/token")
  suspend fun renew(): LoginResponse

  @GET("api/devices")
  suspend fun devices(): List<String>

  @POST("api/devices")
  suspend fun claim(@Body request: ClaimRequest): ClaimResponse

  @GET("api/devices/{imei}")
  suspend fun device(@Path("imei") imei: String): Device

  @GET("api/devices/{imei}/config")
  suspend fun config(@Path("imei") imei: String): ConfigResponse

  /**
   * The request body maps each key to a Long. Reply values are typed Number, which takes both
   * integers and fractions.
   */
  @PUT("api/devices/{imei}/config")
  suspend fun updateConfig(
    @Path("imei") imei: String, @Body change: Map<String, Long>
  ): Map<String, Number>

  @PUT("api/devices/{imei}/beacon")
  suspend fun setBeacon(
    @Path("imei") imei: String, @Body request: BeaconRequest
  ): Map<String, String>

  @GET("api/places")
  suspend fun places(): List<Place>

  @PUT("api/devices/{imei}/car")
  suspend fun setCar(@Path("imei") imei: String, @Body car: Car): Car

  @GET("api/devices/{imei}/trips")
  suspend fun trips(
    @Path("imei") imei: String,
    @Query("before") before: Long? = null,
    @Query("limit") limit: Int? = null,
    @Query("mine") mine: Int? = null,
  ): List<Trip>

  /**
   * tz is always sent. mine is omitted when null.
   */
  @GET("api/devices/{imei}/trips/days")
  suspend fun tripDays(
    @Path("imei") imei: String,
    @Query("tz") tz: String,
    @Query("mine") mine: Int? = null,
  ): List<DayTotal>

  /**
   * seq is placed in the path as its decimal string.
   */
  @GET("api/devices/{imei}/trips/{seq}/track")
  suspend fun track(
    @Path("imei") imei: String, @Path("seq") seq: Long
  ): List<Fix>

  @GET("api/devices/{imei}/usage")
  suspend fun usage(@Path("imei") imei: String): List<Usage>

  @GET("api/devices/{imei}/wakes")
  suspend fun wakes(@Path("imei") imei: String): List<WakeDay>

  @POST("api/devices/{imei}/sightings")
  suspend fun sightings(
    @Path("imei") imei: String, @Body sightings: List<Sighting>
  ): Map<String, Int>

  // Sharing
  @GET("api/devices/{imei}/users")
  suspend fun shares(@Path("imei") imei: String): List<ShareEntry>

  @POST("api/devices/{imei}/users")
  suspend fun share(
    @Path("imei") imei: String, @Body request: ShareRequest
  ): ShareEntry

  /**
   * Retrofit percent-encodes username before putting it in the path.
   */
  @PUT("api/devices/{imei}/users/{username}")
  suspend fun updateShare(
    @Path("imei") imei: String, @Path("username") username: String, @Body request: ShareUpdate
  ): ShareEntry

  /**
   * Because this returns the raw Response, an error status does not throw, so the caller must
   * check isSuccessful.
   */
  @DELETE("api/devices/{imei}/users/{username}")
  suspend fun unshare(
    @Path("imei") imei: String, @Path("username") username: String
  ): Response<Unit>
}
