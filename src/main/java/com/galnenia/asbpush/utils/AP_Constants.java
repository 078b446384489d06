/*
 * Holds the settings for talking to a push server: base URLs for a live host and a test host,
 * relative endpoint paths, and the form field names each endpoint takes. The fields are public
 * static but not final, so any code can reassign them at run time.
 */
package com.galnenia.asbpush.utils;

public class AP_Constants {
    public static      String LOG_TAG                                             = "PushSdk";

    public static      int    PLATFORM_ID                                         = 2;

    /**
     * Distinct codes 1 to 3, so any new event kind needs a value not used by these three.
     */
    public static      int    EVENT_ID_FIRST                                      = 1;
    public static      int    EVENT_ID_LASTLOGIN                                  = 2;
    public static      int    EVENT_ID_LASTPURCHASE                               = 3;


    public static      String GALNENIA_PUSH_SERVER_URL                             = "https://www.push-server.example/";
    public static      String GALNENIA_PUSH_SERVER_URL_TEST                        = "https://test.push-server.example/";


    /**
     * Each endpoint's field names sit in their own group under its URI; several groups repeat
     * service_id, service_user_id and platform_id, and changing one group's constant leaves the
     * others as they are.
     */
    public static      String GALNENIA_PUSH_SERVER_REGISTER_USER_URI               = "api-regist_user/";
    public static      String GALNENIA_PUSH_SERVER_REGISTER_USER_PARAM_SERVICE_ID  = "service_id";
    public static      String GALNENIA_PUSH_SERVER_REGISTER_USER_PARAM_SERVICE_USER_ID = "service_user_id";
    public static      String GALNENIA_PUSH_SERVER_REGISTER_USER_PARAM_PLATFORM_ID = "platform_id";
    public static      String GALNENIA_PUSH_SERVER_REGISTER_USER_PARAM_LANGUAGE_ID  = "language_id";
    public static      String GALNENIA_PUSH_SERVER_REGISTER_USER_PARAM_DEVICE_TOKEN = "device_token";
    public static      String GALNENIA_PUSH_SERVER_REGISTER_USER_PARAM_SDK_VERSION  = "sdk_version";
    public static      String GALNENIA_PUSH_SERVER_REGISTER_USER_PARAM_BUNDLE_NAME  = "bundle_name";


    public static      String GALNENIA_PUSH_SERVER_REGISTER_EVENT_URI               = "api-regist_event/";
    public static      String GALNENIA_PUSH_SERVER_REGISTER_EVENT_PARAM_SERVICE_ID  = "service_id";
    public static      String GALNENIA_PUSH_SERVER_REGISTER_EVENT_PARAM_SERVICE_USER_ID = "service_user_id";
    public static      String GALNENIA_PUSH_SERVER_REGISTER_EVENT_PARAM_EVENT_ID    = "event_id";
    public static      String GALNENIA_PUSH_SERVER_REGISTER_EVENT_PARAM_PLATFORM_ID = "platform_id";



    public static      String GALNENIA_PUSH_SERVER_OPEN_DELIVERY_URI               = "api-open_delivery/";
    public static      String GALNENIA_PUSH_SERVER_OPEN_DELIVERY_PARAM_SERVICE_ID  = "service_id";
    public static      String GALNENIA_PUSH_SERVER_OPEN_DELIVERY_PARAM_SERVICE_USER_ID = "service_user_id";
    public static      String GALNENIA_PUSH_SERVER_OPEN_DELIVERY_PARAM_DELIVERY_ID = "delivery_id";
    public static      String GALNENIA_PUSH_SERVER_OPEN_DELIVERY_PARAM_PLATFORM_ID = "platform_id";


    /**
     * Unlike the open-delivery group, this one names its fields delivery_repeat_id and
     * delivery_date instead of delivery_id; the constant ending in DATE_ID still holds
     * "delivery_date".
     */
    public static      String GALNENIA_PUSH_SERVER_OPEN_DELIVERY_REPEAT_URI        = "api-open_delivery_repeat/";
    public static      String GALNENIA_PUSH_SERVER_OPEN_DELIVERY_REPEAT_PARAM_SERVICE_ID = "service_id";
    public static      String GALNENIA_PUSH_SERVER_OPEN_DELIVERY_REPEAT_PARAM_SERVICE_USER_ID = "service_user_id";
    public static      String GALNENIA_PUSH_SERVER_OPEN_DELIVERY_REPEAT_PARAM_DELIVERY_REPEAT_ID = "delivery_repeat_id";
    public static      String GALNENIA_PUSH_SERVER_OPEN_DELIVERY_REPEAT_PARAM_DELIVERY_DATE_ID  = "delivery_date";
    public static      String GALNENIA_PUSH_SERVER_OPEN_DELIVERY_REPEAT_PARAM_PLATFORM_ID      = "platform_id";


    /**
     * abtest_id and abtest_kind are the only field names here that no other endpoint shares.
     */
    public static      String GALNENIA_PUSH_SERVER_OPEN_ABTEST_URI                  = "api-open_abtest/";
    public static      String GALNENIA_PUSH_SERVER_OPEN_ABTEST_PARAM_SERVICE_ID     = "service_id";
    public static      String GALNENIA_PUSH_SERVER_OPEN_ABTEST_PARAM_SERVICE_USER_ID = "service_user_id";
    public static      String GALNENIA_PUSH_SERVER_OPEN_ABTEST_PARAM_ABTEST_ID      = "abtest_id";
    public static      String GALNENIA_PUSH_SERVER_OPEN_ABTEST_PARAM_ABTEST_KIND    = "abtest_kind";
    public static      String GALNENIA_PUSH_SERVER_OPEN_ABTEST_PARAM_PLATFORM_ID    = "platform_id";



}
