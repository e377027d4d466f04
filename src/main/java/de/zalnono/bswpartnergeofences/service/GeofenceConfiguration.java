package de.zalnono.bswpartnergeofences.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import de.zalnono.bswpartnergeofences.R;

/**
 * This class acts as a holder for all possible configuration attributes
 * It can be stored and read from the shared preferences
 */
@SuppressWarnings("WeakerAccess")
public class GeofenceConfiguration implements Parcelable{

    /** Extra to store the geofence radius */
    private static final String EXTRA_RADIUS = "extra.radius";
    /** Extra to store the count of geofences to register; default 20  */
    private static final String EXTRA_COUNT = "extra.count";
    /** Extra to store the time a user needs to be in a fence before the app reacts; default 2min */
    private static final String EXTRA_MIN_TIME_IN_FENCE = "extra.min.time.in.fence";
    /** Extra to store the range around the last known location of the user to fetch agencies; default 50 */
    private static final String EXTRA_FETCH_RADIUS = "extra.fetch_radius";
    /** Extra to store if the debug screen is shown to the user */
    private static final String EXTRA_IS_DEBUG = "extra.is.debug";
    /** Extra to store if the service is enabled currently */
    private static final String EXTRA_IS_ENABLED = "extra.is.enabled";

    /** Extra to store the notification icon */
    private static final String EXTRA_NOTIFICATION_ICON = "extra.notification.icon";
    /** Extra to store the small notification icon */
    private static final String EXTRA_NOTIFICATION_ICON_SMALL = "extra.notification.icon.small";
    /** Extra to store the color of the notification */
    private static final String EXTRA_NOTIFICATION_COLOR = "extra.notification.color";
    /** Extra to store the General Cooldown for notifications; default 24h */
    private static final String EXTRA_NOTIFICATION_COOLDOWN_ALL = "extra.notification.cooldown.all";
    /** Extra to store the partner specific cooldown of notifications; default 31 days */
    private static final String EXTRA_NOTIFICATION_COOLDOWN_PARTNER = "extra.notification.cooldown.partner";
    /** Extra to set true or false to enable/disable smartcooldown */
    private static final String EXTRA_NOTIFICATION_COOLDOWN_ENABLED = "extra.notification.cooldown.enabled";

    /** Extra to store the name of the receiver activity class */
    private static final String EXTRA_RECEIVER_NAME = "extra.receiver.name";


    /**
     * Required by Parcelable; it rebuilds the configuration from the bundle written in
     * writeToParcel.
     */
    public static final Creator<GeofenceConfiguration> CREATOR = new Creator<GeofenceConfiguration>() {
        @Override
        public GeofenceConfiguration createFromParcel(Parcel in) {
            return new GeofenceConfiguration(in);
        }

        @Override
        public GeofenceConfiguration[] newArray(int size) {
            return new GeofenceConfiguration[size];
        }
    };

    private static final String PREF_NAME = "geofence-config";
    /**
     * Every value lives in this bundle. A key that was never set falls back to the default in its
     * getter.
     */
    private Bundle bundle;

    public GeofenceConfiguration(){
        this.bundle = new Bundle();
    }

    public void setFenceRadius(int radius){
        bundle.putInt(EXTRA_RADIUS, radius);
    }

    public void setMaxFenceCount(int count){
        bundle.putInt(EXTRA_COUNT, count);
    }

    public void setMinTimeInFence(long minTimeInFence){
        bundle.putLong(EXTRA_MIN_TIME_IN_FENCE, minTimeInFence);
    }

    public void setFetchRadius(int radius){
        bundle.putInt(EXTRA_FETCH_RADIUS, radius);
    }

    public void setIsDebug(boolean debug){
        bundle.putBoolean(EXTRA_IS_DEBUG, debug);
    }

    public void setNotificationIcon(int icon){
        bundle.putInt(EXTRA_NOTIFICATION_ICON, icon);
    }

    public void setNotificationIconSmall(int icon){
        bundle.putInt(EXTRA_NOTIFICATION_ICON_SMALL, icon);
    }

    public void setNotificationColor(int res){
        bundle.putInt(EXTRA_NOTIFICATION_COLOR, res);
    }

    /**
     * This is a setter despite its name; it pairs with isEnabled().
     */
    public void isEnabled(boolean isEnabled){
        bundle.putBoolean(EXTRA_IS_ENABLED, isEnabled);
    }


    public int getFenceRadius(){
        // Defaults to 100 when unset. load uses 75 instead, but only when the preferences hold no
        // value.
        return bundle.getInt(EXTRA_RADIUS, 100);
    }

    public int getMaxFenceCount(){
        return bundle.getInt(EXTRA_COUNT, 20);
    }

    public long getMinTimeInFence(){
        // 2 * 60 * 1000 = 120,000 ms, two minutes. The int product fits and is widened to long.
        return bundle.getLong(EXTRA_MIN_TIME_IN_FENCE, 2 * 60 * 1000);
    }

    public int getFetchRadius(){
        return bundle.getInt(EXTRA_FETCH_RADIUS, 50);
    }

    public boolean isDebug(){
        return bundle.getBoolean(EXTRA_IS_DEBUG, false);
    }

    public boolean isEnabled(){
        return bundle.getBoolean(EXTRA_IS_ENABLED, false);
    }

    public int getNotificationColor(){
        return bundle.getInt(EXTRA_NOTIFICATION_COLOR, R.color.colorPrimary);
    }

    public int getNotificationIcon(){
        return bundle.getInt(EXTRA_NOTIFICATION_ICON, R.drawable.ic_location_on_black_24dp);
    }

    public int getNotificationIconSmall(){
        return bundle.getInt(EXTRA_NOTIFICATION_ICON_SMALL, R.drawable.ic_location_on_black_24dp);
    }

    public long getNotificationCoolDownAll(){
        // 24 * 60 * 60 * 1000L = 86,400,000 ms, one day.
        return bundle.getLong(EXTRA_NOTIFICATION_COOLDOWN_ALL, 24 * 60 * 60 * 1000L);
    }

    public long getNotificationCoolDownParter(){
        // 31 * 24 * 60 * 60 * 1000L = 2,678,400,000 ms, which is above Integer.MAX_VALUE
        // (2,147,483,647). Without the L suffix the int product would overflow to -1,616,567,296.
        return bundle.getLong(EXTRA_NOTIFICATION_COOLDOWN_PARTNER, 31 * 24 * 60 * 60 * 1000L);
    }

    public void setNotificationCoolDownAll(long time){
        bundle.putLong(EXTRA_NOTIFICATION_COOLDOWN_ALL, time);
    }

    public void setNotificationCoolDownPartner(long time){
        bundle.putLong(EXTRA_NOTIFICATION_COOLDOWN_PARTNER, time);
    }

    public void setNotificationCooldownEnabled(boolean enabled){
        bundle.putBoolean(EXTRA_NOTIFICATION_COOLDOWN_ENABLED, enabled);
    }

    public boolean isNotificationCooldownEnabled(){
        // Cooldown is on unless explicitly disabled.
        return bundle.getBoolean(EXTRA_NOTIFICATION_COOLDOWN_ENABLED, true);
    }

    public String getReceiverClassName(){
        // Null when never set; Builder.create rejects that.
        return bundle.getString(EXTRA_RECEIVER_NAME, null);
    }

    public void setReceiverClassName(String name){
        bundle.putString(EXTRA_RECEIVER_NAME, name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole bundle is written as is, and the Parcel constructor reads it back in the same
        // form.
        dest.writeBundle(bundle);
    }

    protected GeofenceConfiguration(Parcel in) {
        // No class loader is passed. The bundle only ever holds primitives and a string.
        bundle = in.readBundle();
    }

    /**
     * This builder is used to build the final GeofenceConfiguration step by step
     * If the required attributes are not set, the default values are taken
     */
    @SuppressWarnings("unused")
    public static class Builder{

        /**
         * Every builder call mutates this one instance, and create returns it. Builder calls made
         * after create still change the returned configuration.
         */
        GeofenceConfiguration config;

        public Builder(){
            config = new GeofenceConfiguration();
        }

        public Builder setFenceRadius(int radius){
            config.setFenceRadius(radius);
            return this;
        }

        public Builder setFetchRadius(int radius){
            config.setFetchRadius(radius);
            return this;
        }

        public Builder setMinTimeInFence(long millis){
            config.setMinTimeInFence(millis);
            return this;
        }

        public Builder setMaxFenceCount(int count){
            config.setMaxFenceCount(count);
            return this;
        }

        public Builder setIsDebug(boolean isDebug){
            config.setIsDebug(isDebug);
            return this;
        }

        public Builder setNotificationIcon(int res){
            config.setNotificationIcon(res);
            return this;
        }

        public Builder setNotificationColor(int res){
            config.setNotificationColor(res);
            return this;
        }

        public Builder setNotificationIconSmall(int res){
            config.setNotificationIconSmall(res);
            return this;
        }

        public Builder setNotificationCoolDownAll(long time){
            config.setNotificationCoolDownAll(time);
            return this;
        }

        public Builder setNotificationCoolDownPartner(long time){
            config.setNotificationCoolDownPartner(time);
            return this;
        }

        public Builder setNotificationCoolDownEnabled(boolean enabled){
            config.setNotificationCooldownEnabled(enabled);
            return this;
        }

        public Builder setReceiverClassName(String name){
            config.setReceiverClassName(name);
            return this;
        }

        /**
         * Builds the final configuration
         *
         * @return final configuration
         * @throws IllegalArgumentException if the receiverClassname is not valid, an IllegalArgumentException is thrown;
         * Required!
         */
        public GeofenceConfiguration create(){
            String receiverClassName = config.getReceiverClassName();
            // Only the receiver name is checked. A null name is rejected first; any other name
            // must resolve through Class.forName and name an Activity, else
            // IllegalArgumentException. Unset fields keep their getter defaults.
            if(receiverClassName == null){
                throw new IllegalArgumentException("Receiverclassname cannot be empty");
            }
            Class receiverClass;
            try {
                receiverClass = Class.forName(receiverClassName);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Receiverclassname not found: " + receiverClassName);
            }
            // isAssignableFrom accepts Activity itself as well as any subclass.
            if(!Activity.class.isAssignableFrom(receiverClass)){
                throw new IllegalArgumentException("The receiver class (" + receiverClassName + ") name should be an activity");
            }
            return config;
        }
    }

    /**
     * Stores the current configuration into the sharedPreferences to ensure that the configuration was not lost,
     * if the app is restarted by the system
     *
     * @param context Context to get the preferences
     * @param geofenceConfiguration Configuration to store
     */
    public static void store(Context context, GeofenceConfiguration geofenceConfiguration){
        // Uses its own named file, separate from the default preferences that BSWRepository writes
        // the last position to.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Values are written through the getters, so unset fields are stored as getter defaults.
        // For example, the radius is stored as 100, and load then reads 100 rather than its own
        // 75.
        editor.putInt(EXTRA_COUNT, geofenceConfiguration.getMaxFenceCount());
        editor.putInt(EXTRA_FETCH_RADIUS, geofenceConfiguration.getFetchRadius());
        editor.putLong(EXTRA_MIN_TIME_IN_FENCE, geofenceConfiguration.getMinTimeInFence());
        editor.putInt(EXTRA_RADIUS, geofenceConfiguration.getFenceRadius());
        editor.putBoolean(EXTRA_IS_DEBUG, geofenceConfiguration.isDebug());
        editor.putBoolean(EXTRA_IS_ENABLED, geofenceConfiguration.isEnabled());
        editor.putInt(EXTRA_NOTIFICATION_COLOR, geofenceConfiguration.getNotificationColor());
        editor.putInt(EXTRA_NOTIFICATION_ICON, geofenceConfiguration.getNotificationIcon());
        editor.putInt(EXTRA_NOTIFICATION_ICON_SMALL, geofenceConfiguration.getNotificationIconSmall());
        editor.putLong(EXTRA_NOTIFICATION_COOLDOWN_ALL, geofenceConfiguration.getNotificationCoolDownAll());
        editor.putLong(EXTRA_NOTIFICATION_COOLDOWN_PARTNER, geofenceConfiguration.getNotificationCoolDownParter());
        editor.putBoolean(EXTRA_NOTIFICATION_COOLDOWN_ENABLED, geofenceConfiguration.isNotificationCooldownEnabled());
        // Editor.putString with null acts like remove, so load then yields a null receiver name.
        editor.putString(EXTRA_RECEIVER_NAME, geofenceConfiguration.getReceiverClassName());
        // apply commits to memory at once and to disk later, so a load in the same process sees
        // the new values.
        editor.apply();
    }

    /**
     * This method loads the previously stored config from the sharedPreferences
     *
     * @param context Context to get the preferences
     * @return Loaded configuration
     */
    public static GeofenceConfiguration load(Context context){
        // The loaded receiver name is not validated the way Builder.create validates it.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        GeofenceConfiguration config = new GeofenceConfiguration();
        // 75 applies only when nothing was ever stored; any earlier store wrote the getter's
        // value.
        config.setFenceRadius(prefs.getInt(EXTRA_RADIUS, 75));
        config.setMaxFenceCount(prefs.getInt(EXTRA_COUNT, 20));
        config.setMinTimeInFence(prefs.getLong(EXTRA_MIN_TIME_IN_FENCE, 2 * 60 * 1000));
        config.setFetchRadius(prefs.getInt(EXTRA_FETCH_RADIUS, 50));
        config.setIsDebug(prefs.getBoolean(EXTRA_IS_DEBUG, false));
        config.isEnabled(prefs.getBoolean(EXTRA_IS_ENABLED, false));
        config.setNotificationColor(prefs.getInt(EXTRA_NOTIFICATION_COLOR, R.color.colorPrimary));
        // The icon fallbacks here (ic_card) differ from the getters' ic_location_on_black_24dp and
        // apply only when no value was stored.
        config.setNotificationIcon(prefs.getInt(EXTRA_NOTIFICATION_ICON, R.drawable.ic_card));
        config.setNotificationIconSmall(prefs.getInt(EXTRA_NOTIFICATION_ICON_SMALL, R.drawable.ic_card));
        config.setNotificationCoolDownAll(prefs.getLong(EXTRA_NOTIFICATION_COOLDOWN_ALL, 24 * 60 * 60 * 1000L));
        config.setNotificationCoolDownPartner(prefs.getLong(EXTRA_NOTIFICATION_COOLDOWN_PARTNER, 31 * 24 * 60 * 60 * 1000L));
        config.setNotificationCooldownEnabled(prefs.getBoolean(EXTRA_NOTIFICATION_COOLDOWN_ENABLED, true));
        config.setReceiverClassName(prefs.getString(EXTRA_RECEIVER_NAME, null));
        return config;
    }
}
