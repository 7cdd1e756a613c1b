/*
 * Wraps Kaltura PlayKit and API calls around a KMS entry. It can load a PKMediaEntry through
 * KalturaOvpMediaProvider, using a session provider that hands back a fixed player KS. It fills a
 * PKPluginConfigs with quiz, history, hotspot, KAVA analytics or IMA settings and returns the same
 * object so the calls can be chained. It can also query the entry's web-playable flavors to decide
 * whether the video is portrait. Asynchronous results arrive through the two nested listener
 * interfaces. registerHistoryPluginConfigs is the only method here that also registers a plugin
 * factory with PlayKitManager; the others only set configs.
 */
package com.evvania.insightmediaconnect.kmsapplication.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.kaltura.client.APIOkRequestsExecutor;
import com.kaltura.client.Client;
import com.kaltura.client.Configuration;
import com.kaltura.client.services.FlavorAssetService;
import com.kaltura.client.types.FlavorAsset;
import com.kaltura.client.types.FlavorAssetFilter;
import com.kaltura.client.utils.response.base.ApiCompletion;
import com.kaltura.client.utils.response.base.Response;
import com.kaltura.netkit.connect.response.PrimitiveResult;
import com.kaltura.netkit.connect.response.ResultElement;
import com.kaltura.netkit.utils.OnCompletion;
import com.kaltura.netkit.utils.SessionProvider;
import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PKPluginConfigs;
import com.kaltura.playkit.PlayKitManager;
import com.kaltura.playkit.plugins.ima.IMAConfig;
import com.kaltura.playkit.plugins.ima.IMAPlugin;
import com.kaltura.playkit.plugins.kava.KavaAnalyticsConfig;
import com.kaltura.playkit.plugins.kava.KavaAnalyticsPlugin;
import com.kaltura.playkit.providers.base.OnMediaLoadCompletion;
import com.kaltura.playkit.providers.ovp.KalturaOvpMediaProvider;
import com.evvania.insightmediaconnect.kmsapplication.data.HotspotContentData;
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaContentData;
import com.evvania.insightmediaconnect.kmsapplication.playkit.plugins.EntryHistoryPlugin;
import com.evvania.insightmediaconnect.kmsapplication.playkit.plugins.HotspotPlugin;
import com.evvania.insightmediaconnect.kmsapplication.playkit.plugins.QuizPlugin;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSConfig;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayKitUtils {

    private static final String KAVA_BASE_URL = "https://analytics.kaltura.com/api_v3/index.php";
    private static final String KALTURA_STATS_URL = "https://stats.kaltura.com/api_v3/index.php";

    /**
     * Loads the entry asynchronously and posts the result to the main looper, so the listener runs
     * on the main thread no matter which thread the provider completes on.
     */
    public static void getPKMediaResponse(final Context context, String entryId, final String playerKs, final KMSConfig config, final OnGetPKMediaResponseListener listener) {
        // Creation of the entry session provider:
        SessionProvider entrySessionProvider = new SessionProvider() {
            @Override
            public String baseUrl() {
                // The secured CDN URL from the KMS config is the server the media provider
                // queries.
                return config.getSecuredCDNUrl();
            }

            @Override
            public void getSessionToken(final OnCompletion<PrimitiveResult> completion) {
                // No token is fetched: the provider is immediately given the player KS captured
                // from the caller, and a null completion is ignored.
                if (completion != null) {
                    completion.onComplete(new PrimitiveResult(playerKs));
                }
            }

            @Override
            public int partnerId() {
                // The partner id is stored as a string and parsed here; a non-numeric value throws
                // NumberFormatException.
                return Integer.valueOf(config.getPartnerId());
            }
        };

        // Media Provider.
        KalturaOvpMediaProvider entryMediaProvider = new KalturaOvpMediaProvider().setSessionProvider(entrySessionProvider);
        entryMediaProvider.setEntryId(entryId);

        // The referrer sent with the media request is the KMS original URL held by the KMS
        // singleton.
        entryMediaProvider.setReferrer(KMS.getInstance(context).getKmsOriginalUrl());
        // Load the Media entry.
        entryMediaProvider.load(new OnMediaLoadCompletion() {
            @Override
            public void onComplete(final ResultElement<PKMediaEntry> response) {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.OnGetPKMediaResponseCompleted(response);
                    }
                });
            }
        });
    }

    /**
     * Convenience overload that takes the id and player KS from the KMSEntry and then delegates.
     */
    public static void getPKMediaResponse(Context context, KMSEntry entry, final KMSConfig config, final OnGetPKMediaResponseListener listener) {
        getPKMediaResponse(context, entry.getId(), entry.getEntryPlayerKs(), config, listener);
    }

    /**
     * Works the same as getPKMediaResponse but does not post to the main looper, so the listener
     * runs on whatever thread the provider uses for onComplete.
     */
    public static void getPKMediaResponseFromService(Context context, final KMSEntry entry, final KMSConfig config, final OnGetPKMediaResponseListener listener) {
        // Creation of the entry session provider:
        SessionProvider entrySessionProvider = new SessionProvider() {
            @Override
            public String baseUrl() {
                return config.getSecuredCDNUrl();
            }

            @Override
            public void getSessionToken(final OnCompletion<PrimitiveResult> completion) {
                if (completion != null) {
                    completion.onComplete(new PrimitiveResult(entry.getEntryPlayerKs()));
                }
            }

            @Override
            public int partnerId() {
                return Integer.valueOf(config.getPartnerId());
            }
        };

        // Media Provider.
        KalturaOvpMediaProvider entryMediaProvider = new KalturaOvpMediaProvider().setSessionProvider(entrySessionProvider);
        entryMediaProvider.setEntryId(entry.getId());

        entryMediaProvider.setReferrer(KMS.getInstance(context).getKmsOriginalUrl());
        // Load the Media entry.
        entryMediaProvider.load(new OnMediaLoadCompletion() {
            @Override
            public void onComplete(final ResultElement<PKMediaEntry> response) {
                listener.OnGetPKMediaResponseCompleted(response);
            }
        });
    }

    /**
     * Because putOpt skips null values, the registered config here is just {"needReload": true}.
     */
    public static PKPluginConfigs registerQuizPlugin(PKPluginConfigs playerInitOptions) {
        JSONObject pluginConfigs = getQuizConfig(null, null, null, true);
        playerInitOptions.setPluginConfig(QuizPlugin.getFactory().getName(), pluginConfigs);
        return playerInitOptions;
    }

    @NonNull
    public static JSONObject getQuizConfig(KMSQuizData quizData, RichMediaContentData richData, Boolean permissionsChanged, Boolean needReload) {
        JSONObject pluginConfigs = new JSONObject();
        try {
            pluginConfigs.putOpt("QuizData", quizData);
            pluginConfigs.putOpt("RichData", richData);
            pluginConfigs.putOpt("permissions", permissionsChanged);
            pluginConfigs.putOpt("needReload", needReload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pluginConfigs;
    }

    /**
     * The factory is registered with PlayKitManager before its config is set, so the plugin name
     * used below is known to the player.
     */
    public static PKPluginConfigs registerHistoryPluginConfigs(Context context, PKPluginConfigs playerInitOptions, String userId, String entryId, String playerKs, String serviceUrl, String categoryId) {
        PlayKitManager.registerPlugins(context, EntryHistoryPlugin.factory);
        JSONObject pluginConfigs = getHistoryConfig(userId, entryId, playerKs, serviceUrl, categoryId);
        playerInitOptions.setPluginConfig(EntryHistoryPlugin.factory.getName(), pluginConfigs);
        return playerInitOptions;
    }

    @NonNull
    public static JSONObject getHistoryConfig(String userId, String entryId, String playerKs, String serviceUrl, String categoryId) {
        JSONObject pluginConfigs = new JSONObject();
        try {
            pluginConfigs.putOpt("userId", userId);
            pluginConfigs.putOpt("entryId", entryId);
            pluginConfigs.putOpt("playerKs", playerKs);
            pluginConfigs.putOpt("serviceUrl", serviceUrl);
            pluginConfigs.putOpt("categoryId", categoryId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pluginConfigs;
    }

    public static PKPluginConfigs registerHotspotsPlugin(PKPluginConfigs playerInitOptions) {
        // A null hotspot leaves this config as an empty JSON object.
        JSONObject pluginConfigs = getHotspotConfig(null);
        playerInitOptions.setPluginConfig(HotspotPlugin.factory.getName(), pluginConfigs);
        return playerInitOptions;
    }

    @NonNull
    public static JSONObject getHotspotConfig(HotspotContentData hotspotData) {
        JSONObject pluginConfigs = new JSONObject();
        try {
            pluginConfigs.putOpt("hotspotContentData", hotspotData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pluginConfigs;
    }

    public static PKPluginConfigs registerKalturaKavaPlugin(Context context, PKPluginConfigs playerInitOptions, int partnerId, int uiConfId, String ks, String entryId, String playbackContext) {
        KavaAnalyticsConfig kavaAnalyticsConfig = getKavaAnalyticsConfig(context, partnerId, uiConfId, ks, entryId, playbackContext);
        playerInitOptions.setPluginConfig(KavaAnalyticsPlugin.factory.getName(), kavaAnalyticsConfig);
        return playerInitOptions;
    }

    public static KavaAnalyticsConfig getKavaAnalyticsConfig(Context context, int partnerId, int uiConfId, String ks, String entryId, String playbackContext) {
        String applicationVersion = "";
        String referrer = "app://" + context.getPackageName();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Every KAVA config built here reports to KAVA_BASE_URL.
        return new KavaAnalyticsConfig().setBaseUrl(KAVA_BASE_URL).setPartnerId(partnerId).setUiConfId(uiConfId).setKs(ks)
                .setApplicationVersion(applicationVersion).setPlaylistId(entryId).setPlaybackContext(playbackContext).setReferrer(referrer);
    }

    public static PKPluginConfigs registerIMAPlugin(PKPluginConfigs playerInitOptions, String url) {
        IMAConfig imaConfig = getIMAConfig(url);
        playerInitOptions.setPluginConfig(IMAPlugin.factory.getName(), imaConfig);
        return playerInitOptions;
    }

    /**
     * Ads are limited to MP4 and HLS media types, and IMA debug mode is always turned on.
     */
    public static IMAConfig getIMAConfig(String url) {
        List<String> videoMimeTypes = new ArrayList<>();
        videoMimeTypes.add("video/mp4");
        videoMimeTypes.add("application/x-mpegURL");

        return new IMAConfig()
                .setAdTagURL(url)
                .enableDebugMode(true)
                .setVideoMimeTypes(videoMimeTypes);
    }

    /**
     * When offline, it answers synchronously with the orientation stored on the entry. Otherwise
     * it queues an API request authenticated with the entry's player KS against the config's
     * service URL, and delivers the answer later on the main thread.
     */
    public static void isPortrait(KMSEntry entry, Context context, final OnGetIsPortraitListener listener) {
        if (!Utils.isInternetConnected(context)) {
            listener.onGetIsPortraitCompleted(entry.isPortrait());
            return;
        }
        Client client = ApiHelper.getClient(entry.getEntryPlayerKs());
        Configuration configuration = new Configuration();
        configuration.setEndpoint(KMS.getInstance(context).getConfig().getServiceUrl());
        client.setConnectionConfiguration(configuration);

        final APIOkRequestsExecutor apiClient = APIOkRequestsExecutor.getExecutor();

        final FlavorAssetFilter flavorAssetFilter = new FlavorAssetFilter();
        flavorAssetFilter.setEntryIdEqual(entry.getId());

        final Handler mainHandler = new Handler(context.getMainLooper());

        FlavorAssetService.GetWebPlayableByEntryIdFlavorAssetBuilder getFlavorAssetWebPlayableByEntryIdRequest = FlavorAssetService.getWebPlayableByEntryId(entry.getId())
                .setCompletion(new ApiCompletion<List<FlavorAsset>>() {
            @Override
            public void onComplete(Response<List<FlavorAsset>> response) {
                // A missing response or missing results is reported as landscape rather than as an
                // error.
                if (response == null || response.results == null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGetIsPortraitCompleted(false);
                        }
                    });
                    return;
                }
                final List<FlavorAsset> flavorAssets = response.results;
                // An empty flavor list (images, YouTube) counts as landscape.
                if (flavorAssets.size() > 0) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first flavor is checked. For example 720x1280 gives 720 <
                            // 1280, so true (portrait); 1920x1080 gives false; a square flavor
                            // also counts as landscape.
                            listener.onGetIsPortraitCompleted(flavorAssets.get(0).getWidth().intValue() < flavorAssets.get(0).getHeight().intValue());
                        }
                    });
                } else {
                    mainHandler.post(() -> listener.onGetIsPortraitCompleted(false));
                }
            }
        });

        // queue is asynchronous, so isPortrait returns before the listener is called.
        apiClient.queue(getFlavorAssetWebPlayableByEntryIdRequest.build(client));
    }

    /**
     * Receives the provider's ResultElement, which may carry either a PKMediaEntry or an error.
     */
    public interface OnGetPKMediaResponseListener {
        void OnGetPKMediaResponseCompleted(ResultElement<PKMediaEntry> response);
    }

    /**
     * Receives true for portrait and false for landscape or when the orientation could not be
     * determined online.
     */
    public interface OnGetIsPortraitListener {
        void onGetIsPortraitCompleted(boolean isPortrait);
    }
}
