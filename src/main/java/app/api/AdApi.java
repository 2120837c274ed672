/*
 * Declares the HTTP endpoints of the ad backend as a Retrofit interface. Every method is a
 * form-encoded POST whose parameters become form fields, and each returns an unstarted Call that
 * the caller must execute or enqueue before any request is sent. Seven of the ten calls share the
 * bundle, data_n and timestamp triple and differ only in path and response model. The two
 * reporting calls take their own field sets and read the response body as a plain String.
 */
package app.api;

import ad.network.core.config.BaseUrl;
import ad.model.AddKsResult;
import ad.model.AdInfoResult;
import ad.model.AdTaskData;
import ad.model.ApiResponse;
import ad.model.FrontData;
import ad.model.NoticeText;
import ad.model.RewardData;
import ad.model.UnfinishedData;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Three host roots for separate environments; choosing among them is left to whatever reads this
 * annotation, and the relative paths below resolve against the chosen root.
 */
@BaseUrl(preUrl = "https://pre.api.example/",
        testUrl = "http://test.api.example/",
        releaseUrl = "https://api.example/")
public interface AdApi {

    /**
     * timestamp is a boxed Long, so passing null leaves that field out of the form body, as
     * Retrofit skips null field values; the same holds for every String field in this interface.
     */
    @FormUrlEncoded
    @POST("Idlt/create")
    Call<ApiResponse<AdTaskData>> createRecord(@Field("bundle") String bundle,
                                               @Field("data_n") String dataN,
                                               @Field("timestamp") Long time);

    @FormUrlEncoded
    @POST("Dassp/addks")
    Call<AddKsResult> registerDevice(@Field("bundle") String bundle,
                                     @Field("smdid") String smdid);

    @FormUrlEncoded
    @POST("common/notice")
    Call<NoticeText> fetchNotice(@Field("bundle") String bundle);

    /**
     * Same three fields as createRecord but a different path and a FrontData payload, so callers
     * must not swap the two.
     */
    @FormUrlEncoded
    @POST("Idlt/createPre")
    Call<ApiResponse<FrontData>> createPreRecord(@Field("bundle") String bundle,
                                                 @Field("data_n") String dataN,
                                                 @Field("timestamp") Long time);

    @FormUrlEncoded
    @POST("Idlt/reward")
    Call<ApiResponse<RewardData>> fetchReward(@Field("bundle") String bundle,
                                              @Field("data_n") String dataN,
                                              @Field("timestamp") Long time);


    /**
     * Seventeen positional fields, sent in exactly this order of arguments. adDisplayType is a
     * primitive int and so is always sent, while any String passed as null drops out of the form.
     */
    @FormUrlEncoded
    @POST("common/adReport")
    Call<String> reportAd(@Field("adKey") String adKey,
                          @Field("source") String source,
                          @Field("siteSet") String siteSet,
                          @Field("trigger") String trigger,
                          @Field("type") String type,
                          @Field("bundle") String bundle,
                          @Field("adDisplayType") int adDisplayType,
                          @Field("desc") String desc,
                          @Field("material") String material,
                          @Field("scheme") String scheme,
                          @Field("downloadUrl") String downloadUrl,
                          @Field("h5Url") String h5Url,
                          @Field("adAppName") String adAppName,
                          @Field("adAppBundle") String adAppBundle,
                          @Field("adAppVersion") String adAppVersion,
                          @Field("adAppCompany") String adAppCompany,
                          @Field("uuid") String uuid);

    /**
     * Returns the body as a String rather than a typed model, so callers parse any result
     * themselves.
     */
    @FormUrlEncoded
    @POST("common/curStat")
    Call<String> reportStatus(@Field("uploadType") String uploadType,
                              @Field("cur_aid") String curAid,
                              @Field("cur_cache") String curCache,
                              @Field("cur_loaded") String curLoaded,
                              @Field("ib") String ib,
                              @Field("bundle") String bundle);

    @FormUrlEncoded
    @POST("Idlt/updateAdInfo")
    Call<AdInfoResult> updateAdInfo(@Field("bundle") String bundle,
                                    @Field("data_n") String dataN,
                                    @Field("timestamp") Long time);

    /**
     * Typed with Object data, so the payload is not bound to a model class and is left in the
     * converter's generic form.
     */
    @FormUrlEncoded
    @POST("Idlt/doTask")
    Call<ApiResponse<Object>> doTask(@Field("bundle") String bundle,
                                  @Field("data_n") String dataN,
                                  @Field("timestamp") Long time);

    /**
     * Same request shape as the other Idlt calls; only the path and the UnfinishedData payload
     * type differ.
     */
    @FormUrlEncoded
    @POST("Idlt/unFinished")
    Call<ApiResponse<UnfinishedData>> fetchUnfinished(@Field("bundle") String bundle,
                                                      @Field("data_n") String dataN,
                                                      @Field("timestamp") Long time);

}
