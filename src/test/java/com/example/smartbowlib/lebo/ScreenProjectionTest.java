/*
 * Drives ScreenProjection against the LelinkSourceSDK instance. After initSDK, the tests read the
 * listeners held by that instance and call them directly, then check the lines sent to Unity as
 * captured by UnityMessages. setUp puts new fragment objects into ScreenProjection's static fields
 * before calling initSDK, so every test starts from the same four startup lines. Assertions that
 * begin at index 4 therefore point at the first line the test body itself produced. Fields of the
 * SDK and of its player info are read by reflection.
 */
package com.example.smartbowlib.lebo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.provider.Settings;

import com.example.smartbowlib.UnityMessages;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.INewPlayerListener;
import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.hpplay.sdk.source.browse.api.AuthListener;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** Takes the SDK's part by calling the listeners that initSDK registered on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreenProjectionTest
{
    @Rule public final UnityMessages unity = new UnityMessages();
    private final ScreenProjection projection = new ScreenProjection();
    /**
     * initSDK is expected to register its listeners on this instance, since browse(), connection()
     * and player() read them back from it.
     */
    private final LelinkSourceSDK sdk = LelinkSourceSDK.getInstance();
    /**
     * The second constructor argument shows up as "uid" in the browse JSON and is the address that
     * connect() looks up.
     */
    private final LelinkServiceInfo tv = new LelinkServiceInfo("TV", "127.0.0.2");
    private final LelinkServiceInfo box = new LelinkServiceInfo("Box", "127.0.0.3");
    private Context context;

    /**
     * Looks the field up on the object's own runtime class only, so inherited fields are not found
     * and static fields cannot be read this way.
     */
    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // Given a Class, the field is looked up on that class and written with a null target,
        // which sets a static field; given an instance, the instance's own class is used.
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner instanceof Class ? null : owner, value);
    }

    @Before
    public void setUp() throws Exception {
        set(ScreenProjection.class, "mAuthFragment", new AuthFragment());
        set(ScreenProjection.class, "mBrowseFragment", new BrowseFragment());
        set(ScreenProjection.class, "mConnectFragment", new ConnectFragment());
        set(ScreenProjection.class, "mMirrorFragment", new MirrorFragment());
        // Robolectric's application context, also used later to read ANDROID_ID for comparison.
        context = RuntimeEnvironment.getApplication();
        projection.initSDK(context);
    }

    private IBrowseListener browse() throws Exception {
        return (IBrowseListener) get(sdk, "mBrowseListener");
    }

    private IConnectListener connection() throws Exception {
        return (IConnectListener) get(sdk, "mConnectListener");
    }

    private INewPlayerListener player() throws Exception {
        return (INewPlayerListener) get(sdk, "mPlayerListener");
    }

    @Test
    public void initBindsAndTheLicenceCheckRefuses() throws Exception {
        // Every other test counts past these four lines: bind result, an auth failure, the
        // matching lebo.onError message and the initSDK log.
        assertEquals(Arrays.asList("MsgReceiver Log onBindCallback:true", "MsgReceiver Error onAuthFailed 1:-1",
                "MsgReceiver OnMessage lebo.onError|乐播平台认证失败", "MsgReceiver Log initSDK"), unity.sent());
        assertNotNull(browse());
        assertNotNull(connection());
        assertNotNull(player());
        assertEquals(true, get(sdk, "mBound"));

        // unBindSdk clears the bound flag that initSDK set.
        projection.unBindSdk();
        assertEquals(false, get(sdk, "mBound"));
    }

    @Test
    public void failedBindIsReported() {
        // A second init with no context; the bind failure message is expected at index 5, after
        // one other line from this call.
        projection.initSDK(null);
        assertEquals("MsgReceiver OnMessage lebo.onError|乐播SDK绑定失败", unity.sent().get(5));
    }

    @Test
    public void behindTheCheckOnlyTheFirstAuthSuccessSetsThePermissionMode() throws Exception {
        AuthListener auth = (AuthListener) get(sdk, "mAuthListener");
        // The test plays the SDK and reports a successful auth directly, which the check during
        // init never did.
        auth.onAuthSuccess("a", "b");
        assertEquals(1, get(sdk, "mPermissionMode"));
        assertEquals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                get(sdk, "mPermissionId"));

        set(sdk, "mPermissionMode", 0);
        // After the mode was reset to 0 by hand, a second success leaves it at 0, yet the success
        // message is still sent, so it appears twice.
        auth.onAuthSuccess("a", "b");
        assertEquals(0, get(sdk, "mPermissionMode"));
        assertEquals(2, unity.sent().stream().filter("MsgReceiver OnMessage lebo.onAuthSuccess|"::equals).count());
    }

    @Test
    public void browseResultsAreSentAndStopCodesEndTheSearch() throws Exception {
        projection.startBrowse();
        projection.stopBrowse();
        // startBrowse and stopBrowse together add a single warning line at index 4, so the browse
        // listener's output begins at index 5.
        assertEquals("MsgReceiver Warn 授权失败", unity.sent().get(4));
        // Code 1 only sends the list; codes 2 and 3 each log a warning before the list and send
        // onBrowseStop after it.
        browse().onBrowse(1, Arrays.asList(tv));
        browse().onBrowse(2, Arrays.asList(tv, box));
        browse().onBrowse(3, Arrays.asList());
        List<String> sent = unity.sent().subList(5, unity.sent().size());
        // Each receiver becomes an object with its name and its address as "uid"; an empty list is
        // sent as [].
        assertEquals(Arrays.asList("MsgReceiver OnMessage lebo.onBrowse|[{\"name\":\"TV\",\"uid\":\"127.0.0.2\"}]",
                "MsgReceiver Warn 搜索停止",
                "MsgReceiver OnMessage lebo.onBrowse|[{\"name\":\"TV\",\"uid\":\"127.0.0.2\"},{\"name\":\"Box\",\"uid\":\"127.0.0.3\"}]",
                "MsgReceiver OnMessage lebo.onBrowseStop|",
                "MsgReceiver Warn 搜索超时", "MsgReceiver OnMessage lebo.onBrowse|[]",
                "MsgReceiver OnMessage lebo.onBrowseStop|"), sent);
    }

    @Test
    public void connectFindsTheReceiverOfTheLastListByIp() throws Exception {
        // Code 1 stores the list that connect() searches. The call that follows, with code -1 and
        // an empty list, leaves that list in place, because connecting to Box still finds the
        // device.
        browse().onBrowse(1, Arrays.asList(tv, box));
        browse().onBrowse(-1, Arrays.asList());
        // The SDK answers this connect with a disconnect carrying 212010 and 212018, which gives
        // the offline text. An address found in no list only logs "can not find target" and sends
        // no onDisconnect.
        projection.connect("127.0.0.3");
        projection.connect("127.0.0.9");
        List<String> sent = unity.sent();
        assertEquals(Arrays.asList("MsgReceiver Log start connect",
                "MsgReceiver Log onDisconnect:Box disConnectType:212010 extra:212018", "MsgReceiver Log Box不在线",
                "MsgReceiver OnMessage lebo.onDisconnect|", "MsgReceiver Log start connect",
                "MsgReceiver Log start connect fail, can not find target."), sent.subList(sent.size() - 6, sent.size()));
    }

    @Test
    public void connectAndDisconnectEvents() throws Exception {
        connection().onConnect(tv, 3);
        // Connection type 3 gives a log text with DLNA before the device name.
        assertEquals(Arrays.asList("MsgReceiver Log onConnect:TV", "MsgReceiver Log DLNA  TV连接成功",
                "MsgReceiver OnMessage lebo.onConnect|"), unity.sent().subList(4, 7));

        // Each pair is a (what, extra) code pair for onDisconnect, and texts[i] is the log line
        // expected just before the onDisconnect message. Two pairs share a text, and the unknown
        // pair 5/6 is logged with its raw numbers.
        int[][] cases = {{212012, 0}, {212010, 212018}, {212010, 1}, {212000, 212013}, {212000, 212014},
                {212000, 212015}, {212000, 212018}, {212000, 1}, {5, 6}};
        String[] texts = {"TV等待用户确认", "TV不在线", "TV连接失败", "TV连接被拒绝", "TV防骚扰响应超时",
                "TV已被加入投屏黑名单", "TV不在线", "TV连接断开", "onDisconnect 5/6"};
        for (int i = 0; i < cases.length; i++) {
            connection().onDisconnect(tv, cases[i][0], cases[i][1]);
            List<String> sent = unity.sent();
            // The text sits second to last because every call ends with the onDisconnect message.
            assertEquals("MsgReceiver Log " + texts[i], sent.get(sent.size() - 2));
            assertEquals("MsgReceiver OnMessage lebo.onDisconnect|", sent.get(sent.size() - 1));
        }
        int count = unity.sent().size();
        // A null receiver sends nothing, so the line count does not change.
        connection().onDisconnect(null, 212012, 0);
        assertEquals(count, unity.sent().size());
    }

    @Test
    public void mirrorHandsTheSdkThePlayerInfo() throws Exception {
        connection().onConnect(tv, 1);
        // The password becomes castPwd; an empty string leaves castPwd null, as the loop below
        // checks.
        projection.setPassword("1234");
        // Argument 1 gives resolution level 2, and the other player info fields checked below are
        // expected with these values.
        projection.startMirror(1);
        Object info = get(sdk, "mPlayerInfo");
        assertSame(tv, get(info, "serviceInfo"));
        assertEquals(2, get(info, "resolutionLevel"));
        assertEquals(4, get(info, "bitRateLevel"));
        assertEquals(false, get(info, "autoBitrate"));
        assertEquals("1234", get(info, "castPwd"));
        assertEquals(2, get(info, "mirrorAudioType"));
        assertEquals(0, get(info, "fullScreen"));
        assertEquals(false, get(sdk, "mExternalAudio"));
        List<String> sent = unity.sent();
        // Even after the player info has been handed over, the output ends with an error line and
        // a matching lebo.onError message.
        assertEquals(Arrays.asList("MsgReceiver Error SDK认证失败", "MsgReceiver OnMessage lebo.onError|SDK认证失败"),
                sent.subList(sent.size() - 2, sent.size()));

        // stopPlay clears the player info held by the SDK.
        projection.stopPlay();
        assertNull(get(sdk, "mPlayerInfo"));

        projection.setPassword("");
        // levels[vx] is the resolution level expected for argument vx: 0 gives 3 and 3 gives 0, so
        // the level falls as the argument rises.
        int[] levels = {3, 2, 1, 0};
        for (int vx = 0; vx < 4; vx++) {
            projection.startMirror(vx);
            assertEquals(levels[vx], get(get(sdk, "mPlayerInfo"), "resolutionLevel"));
            assertNull(get(get(sdk, "mPlayerInfo"), "castPwd"));
        }
    }

    @Test
    public void playerEventsReachUnity() throws Exception {
        // A null info argument is accepted in these events. Each event gives a log or error line
        // followed by the matching Unity message.
        player().onStart(null);
        player().onStop(null);
        player().onError(null, 5, 7);
        // Extra code 211026 is expected to produce the password prompt text instead of the generic
        // onError text that 5/7 gets.
        player().onError(null, 1, 211026);
        assertEquals(Arrays.asList("MsgReceiver Log onStart", "MsgReceiver OnMessage lebo.onStart|",
                "MsgReceiver Log onStop", "MsgReceiver OnMessage lebo.onStop|",
                "MsgReceiver Error 镜像 onError 5/7", "MsgReceiver OnMessage lebo.onError|镜像 onError 5/7",
                "MsgReceiver Error 请输入密码", "MsgReceiver OnMessage lebo.onError|请输入密码"),
                unity.sent().subList(4, 12));
    }

    @Test
    public void connectedListIsLogged() {
        // With nothing connected, the list is logged as an empty array.
        projection.getConnectList();
        assertEquals("MsgReceiver Log getConnectList: []", unity.sent().get(4));
    }
}
