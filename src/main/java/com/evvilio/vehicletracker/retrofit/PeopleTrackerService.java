/*
 * Declares the Retrofit endpoints of a tracking web service. Each method posts form-encoded fields
 * to a relative path, which is resolved against the Retrofit instance's base URL, and returns a
 * Call that does not run until execute or enqueue is invoked. Every request sends Token first, and
 * most also send DeviceID and MobileDeviceID to identify the handset. All methods except
 * UpdateUserActivityLog return the raw body as a String, so the Retrofit instance needs a
 * converter that can produce String, and callers parse the result themselves.
 */
package com.evvilio.vehicletracker.retrofit;

import com.evvilio.vehicletracker.model.ResultResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PeopleTrackerService {

    /**
     * RegistrationDateTime and the other values are sent exactly as the caller formatted them,
     * since the interface applies no date or number formatting.
     */
    @FormUrlEncoded
    @POST("RegisterDeviceNew")
    Call<String> RegisterDevice(@Field("Token") String Token,
                                @Field("DeviceID") String DeviceID,
                                @Field("MobileDeviceID") String mobileDeviceId,
                                @Field("RegistrationDateTime") String RegistrationDateTime,
                                @Field("DeviceName") String DeviceName);

    /**
     * Lat and Long are doubles here and go out in their default string form, whereas
     * UpdateLocation expects them already formatted as strings.
     */
    @FormUrlEncoded
    @POST("SendMessageNew")
    Call<String> sendMessage(@Field("Token") String Token,
                             @Field("DeviceID") String DeviceID,
                             @Field("MessageDescription") String MessageDescription,
                             @Field("Lat") double Lat,
                             @Field("Long") double Long,
                             @Field("ReportedFrom") String ReportedFrom,
                             @Field("ReportedDateTime") String ReportedDateTime,
                             @Field("DR") String dr,
                             @Field("MobileDeviceID") String mobileDeviceId);

    /**
     * Every field is a String, so the caller must format readings such as Speed, Course or
     * Battery. Retrofit leaves a field out of the form body when its value is null.
     */
    @FormUrlEncoded
    @POST("UpdateLocationNew")
    Call<String> UpdateLocation(@Field("Token") String Token,
                                @Field("DeviceID") String DeviceID,
                                @Field("Lat") String Lat,
                                @Field("Long") String Long,
                                @Field("Altitude") String Altitude,
                                @Field("Speed") String Speed,
                                @Field("Course") String Course,
                                @Field("Battery") String Battery,
                                @Field("Address") String Address,
                                @Field("LocationProvider") String LocationProvider,
                                @Field("UpdatedDateTime") String UpdatedDateTime,
                                @Field("AppStatus") String AppStatus,
                                @Field("MobileDeviceID") String mobileDeviceId);

    @FormUrlEncoded
    @POST("ValidateURLNew")
    Call<String> validateURL(
            @Field("Token") String Token,
            @Field("Domain") String Domain,
            @Field("MobileDeviceID") String mobileDeviceId);

    /**
     * Sends only the token and needs no device identifiers.
     */
    @FormUrlEncoded
    @POST("getDefaultsNew")
    Call<String> getDefaults(@Field("Token") String Token);

    @FormUrlEncoded
    @POST("getReportParametersNew")
    Call<String> getReportParameters(@Field("Token") String Token,
                                     @Field("CategoryID") String CategoryID,
                                     @Field("DeviceID") String DeviceID,
                                     @Field("MobileDeviceID") String mobileDeviceId);

    /**
     * Sends both DeviceNo and DeviceID as separate form fields.
     */
    @FormUrlEncoded
    @POST("getUserReportNew")
    Call<String> getUserReport(@Field("Token") String Token,
                               @Field("DeviceNo") String DeviceNo,
                               @Field("DeviceID") String DeviceID,
                               @Field("MobileDeviceID") String mobileDeviceId);

    /**
     * Identifies the user by DeviceNo without any DeviceID, unlike the WithMobileDeviceID variant
     * below.
     */
    @FormUrlEncoded
    @POST("getUserDetailsNew")
    Call<String> getUserDetails(@Field("Token") String Token,
                                @Field("DeviceNo") String DeviceNo,
                                @Field("MobileDeviceID") String mobileDeviceId);

    @FormUrlEncoded
    @POST("getUserDetailsWithMobileDeviceIDNew")
    Call<String> getUserDetailsWithMobileDeviceID(@Field("Token") String Token,
                                @Field("DeviceNo") String DeviceNo,
                                @Field("DeviceID") String deviceId,
                                @Field("MobileDeviceID") String mobileDeviceId);

    /**
     * This is the only method with a typed body, so the converter must map the response into
     * ResultResponse. The field is spelled DeviceNO rather than DeviceNo, and the server receives
     * that exact name.
     */
    @FormUrlEncoded
    @POST("UpdateUserActivityLog")
    Call<ResultResponse> UpdateUserActivityLog(@Field("Token") String Token,
                                               @Field("DeviceNO") String DeviceNO,
                                               @Field("DeviceID") String DeviceID,
                                               @Field("MobileDeviceID") String mobileDeviceId,
                                               @Field("Activity") String Activity,
                                               @Field("ActivityDateTime") String ActivityDateTime);
}
