/*
 * Holds the views of the face-capture layout and builds them by inflating that layout and finding
 * each child by id. inflate calls inflateAndAttach, which inflates R.layout.face_capture,
 * optionally adds it to a parent, and passes the root view to bind. bind looks up sixteen child
 * views in a fixed order and builds an instance only when every lookup succeeds. If a lookup
 * returns null, bind reports the missing view's resource name in a NullPointerException, after
 * decoding a message prefix through decodeString and decodeBytes. Static counters are updated
 * modulo 128 on each call, and some branches depend on their parity.
 */
package com.zenmebex.internal;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;

import com.airbnb.lottie.LottieAnimationView;
import com.zenmebex.liveness.sdk.widgets.AutoFitTextureView;
import com.zenmebex.liveness.sdk.widgets.FaceFrameView;


import com.zenmebex.liveness.sdk.R;

import java.lang.reflect.Method;
import java.util.Map;

public final class FaceCaptureBinding {
    /**
     * Source bytes that decodeBytes adds up, one per output byte after the first. initTables fills
     * this field from the static initializer.
     */
    private static byte[] encodedBytes;
    private static int tableSeed;
    /**
     * cursorA and cursorB are modulo-128 counters that only decodeString advances.
     */
    private static int cursorA;
    private static int cursorB;
    /**
     * stateA and stateB are modulo-128 counters shared by bind, inflate, inflateAndAttach, getRoot
     * and getRootLayout, which advance them on each call.
     */
    private static int stateA;
    private static int stateB;
    /**
     * Characters that decodeString reads from, starting at its offset argument.
     */
    private static char[] charTable;
    /**
     * Passed unchanged as the third argument of the per-character mixing helper in decodeString.
     * It is set only in the static initializer.
     */
    private static long seed;
    /**
     * The inflated root, which bind casts to RelativeLayout; getRoot and getRootLayout return it.
     */
    @NonNull
    private final RelativeLayout rootLayout;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final FaceFrameView faceFrame;

    @NonNull
    public final ImageButton closeButton;

    @NonNull
    public final LinearLayout hintContainer;

    @NonNull
    public final TextView hintText;

    @NonNull
    public final ImageView logoImage;

    @NonNull
    public final LottieAnimationView iconAnimation;

    @NonNull
    public final LottieAnimationView hintAnimation;

    @NonNull
    public final AutoFitTextureView cameraView;

    @NonNull
    public final PreviewView previewView;

    /**
     * Typed as plain View, so any view type with this id is accepted.
     */
    @NonNull
    public final View debugOverlay;

    @NonNull
    public final RelativeLayout toolbar;

    @NonNull
    public final TextView statusBarBackground;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final TextView versionText;

    @NonNull
    public final Button debugButton;

    static {
        // Runs first because decodeBytes reads encodedBytes, which only initTables sets.
        initTables();
        cursorA = 0;
        cursorB = 1;
        stateA = 0;
        stateB = 1;
        charTable = new char[]{};
        seed = 1036690508276127041L;
    }

    /**
     * Private, so only bind creates instances, and only after every lookup is non-null. Parameter
     * names differ from field names (container fills hintContainer, errorText fills
     * statusBarBackground, detailText fills versionText), so values are matched by position.
     */
    private FaceCaptureBinding(@NonNull RelativeLayout rootLayout, @NonNull TextView titleText, @NonNull FaceFrameView faceFrame, @NonNull ImageButton closeButton, @NonNull LinearLayout container, @NonNull TextView subtitleText, @NonNull ImageView iconImage, @NonNull LottieAnimationView animationA, @NonNull LottieAnimationView animationB, @NonNull AutoFitTextureView textureView, @NonNull PreviewView previewView, @NonNull View overlayView, @NonNull RelativeLayout statusLayout, @NonNull TextView errorText, @NonNull TextView statusText, @NonNull TextView detailText, @NonNull Button actionButton) {
        this.rootLayout = rootLayout;
        this.titleText = titleText;
        this.faceFrame = faceFrame;
        this.closeButton = closeButton;
        this.hintContainer = container;
        this.hintText = subtitleText;
        this.logoImage = iconImage;
        this.iconAnimation = animationA;
        this.hintAnimation = animationB;
        this.cameraView = textureView;
        this.previewView = previewView;
        this.debugOverlay = overlayView;
        this.toolbar = statusLayout;
        this.statusBarBackground = errorText;
        this.statusText = statusText;
        this.versionText = detailText;
        this.debugButton = actionButton;
    }

    // Decodes a string from the character table through reflectively resolved helper methods
    private static void decodeString(int len, int offset, char key, Object[] out) {
        // Makes two passes over len positions. The first pass turns charTable[offset + i] into a
        // long through one reflective helper, then mixes it with the position, seed and key
        // through a second helper, storing the result in dct. The second pass narrows each long to
        // a char and puts the finished String in out[0].
        try {
            // mu carries the loop index. Only the reflective helper invoked with mu as both
            // arguments advances it, so both loops depend on that helper moving mu.index forward.
            DecodeState mu = new DecodeState();
            long[] dct = new long[len];
            mu.index = 0;
            Throwable failure;
            while (true) {
                int index = mu.index;
                // The first pass ends once index reaches len. For len 31 it covers positions 0
                // through 30, then resets the index for the second pass.
                if ((index < len ? 1 : 0) != 1) {
                    char[] chars = new char[len];
                    mu.index = 0;
                    while (true) {
                        int charIndex = mu.index;
                        if ((charIndex < len ? 1 : 0) == 0) {
                            String result = new String(chars);
                            int counter = cursorA + 31;
                            cursorB = counter % 128;
                            int parity = counter % 2;
                            out[0] = result;
                            return;
                        }
                        int counter = cursorB + 25;
                        cursorA = counter % 128;
                        int parity = counter % 2;
                        // The cast to char keeps only the low 16 bits of each decoded long.
                        chars[charIndex] = (char) (int) dct[charIndex];
                        try {
                            Object[] args = new Object[2];
                            args[1] = mu;
                            args[0] = mu;
                            Map methodCache = ReflectionCache.methodCache;
                            // Resolved methods are cached in ReflectionCache.methodCache under
                            // fixed integer keys, so loading the owning class and decoding the
                            // method name happen only on the first miss. Key 1477917524 is shared
                            // with the first-pass index step, and whichever path runs first fills
                            // it.
                            Object method = methodCache.get(1477917524);
                            if (method == null) {
                                char classKey = (char) (27264 - (ViewConfiguration.getScrollDefaultDelay() >> 16));
                                float scrollFriction = ViewConfiguration.getScrollFriction();
                                Class owner = (Class) ReflectionCache.loadClass(classKey,
                                        (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 38,
                                        Gravity.getAbsoluteGravity(0, 0) + 2404);
                                byte keyA = (byte) 0;
                                byte keyB = (byte) keyA;
                                Object[] name = new Object[1];
                                decodeBytes(keyA, keyB, (byte) keyB, name);
                                method = owner.getMethod((String) name[0], Object.class, Object.class);
                                methodCache.put(1477917524, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            // Any failure leaves the inner loop and then the outer loop, and ends
                            // in the unwrap code below.
                            failure = thrown;
                            break;
                        }
                    }
                    // Reached only when the inner loop broke on a failure, because a completed
                    // second pass returns earlier.
                    break;
                }
                // offset + len must stay within charTable. Otherwise this throws
                // ArrayIndexOutOfBoundsException, which the outer catch rethrows unchanged.
                char ch = charTable[offset + index];
                Map methodCache;
                long charValue;
                try {
                    // The char is boxed as an Integer to match the int.class parameter that the
                    // method is looked up with.
                    Object[] args = {(int) ch};
                    methodCache = ReflectionCache.methodCache;
                    Object method = methodCache.get(1227808779);
                    if (method == null) {
                        char classKey = (char) (-1 - MotionEvent.axisFromString(""));
                        float scrollFriction = ViewConfiguration.getScrollFriction();
                        Class owner = (Class) ReflectionCache.loadClass(classKey,
                                40 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
                                TextUtils.lastIndexOf("", '0', 0) + 1354);
                        byte keyA = (byte) 3;
                        byte keyB = (byte) (keyA - 3);
                        Object[] name = new Object[1];
                        decodeBytes(keyA, keyB, (byte) keyB, name);
                        method = owner.getMethod((String) name[0], int.class);
                        methodCache.put(1227808779, method);
                    }
                    // The helper must return a boxed Long, or the cast fails and is handled like
                    // any other failure.
                    charValue = (Long) ((Method) method).invoke(null, args);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break;
                }
                // The arguments are the converted char, the index widened to long, the fixed seed,
                // and the key as an int, in that order, matching the long, long, long, int
                // signature looked up below.
                long position = mu.index;
                long seedValue = seed;
                long decoded;
                try {
                    Object[] args = new Object[4];
                    args[3] = (int) key;
                    args[2] = seedValue;
                    args[1] = position;
                    args[0] = charValue;
                    Object method = methodCache.get(243075381);
                    if (method == null) {
                        Class owner = (Class) ReflectionCache.loadClass((char) (-1 - TextUtils.lastIndexOf("", '0', 0)),
                                41 - Gravity.getAbsoluteGravity(0, 0), 434 - View.combineMeasuredStates(0, 0));
                        byte keyA = (byte) 1;
                        byte keyB = (byte) (keyA - 1);
                        Object[] name = new Object[1];
                        decodeBytes(keyA, keyB, (byte) keyB, name);
                        String methodName = (String) name[0];
                        Class[] parameterTypes = new Class[4];
                        Class<Long> longType = long.class;
                        parameterTypes[0] = longType;
                        parameterTypes[1] = longType;
                        parameterTypes[2] = longType;
                        parameterTypes[3] = int.class;
                        method = owner.getMethod(methodName, parameterTypes);
                        methodCache.put(243075381, method);
                    }
                    decoded = (Long) ((Method) method).invoke(null, args);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break;
                }
                dct[index] = decoded;
                try {
                    Object[] args = new Object[2];
                    args[1] = mu;
                    args[0] = mu;
                    Object method = methodCache.get(1477917524);
                    if (method == null) {
                        char classKey = (char) (Color.blue(0) + 27264);
                        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                        Class owner = (Class) ReflectionCache.loadClass(classKey,
                                40 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1),
                                (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 2403);
                        byte keyA = (byte) 0;
                        byte keyB = (byte) keyA;
                        Object[] name = new Object[1];
                        decodeBytes(keyA, keyB, (byte) keyB, name);
                        method = owner.getMethod((String) name[0], Object.class, Object.class);
                        methodCache.put(1477917524, method);
                    }
                    ((Method) method).invoke(null, args);
                    // On success the outer loop goes on to the next position. A throw falls
                    // through to the break.
                    continue;
                } catch (Throwable thrown) {
                    failure = thrown;
                }
                break;
            }
            // Unwrap reflection failures to their real cause
            Throwable cause = failure.getCause();
            // Method.invoke wraps a helper's exception in InvocationTargetException, so the cause
            // is thrown to surface the helper's own exception. Failures with no cause are rethrown
            // as they are.
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable unexpected) {
            // Passes checked throwables through without a throws clause. The throw keyword only
            // satisfies the compiler, because rethrowUnchecked itself always throws.
            throw rethrowUnchecked(unexpected);
        }
    }

    /**
     * Output length is 1 - 3 * keyB, and reading starts at encodedBytes[4 + 3 * keyC]. The first
     * byte is 100 - keyA, and each later byte is the previous value plus the next table byte,
     * wrapped to a signed byte. Every caller shown passes keyB and keyC as 0. That gives length 1,
     * so the loop stores the single value 100 - keyA and returns before reading the table.
     */
    private static void decodeBytes(int keyA, short keyB, short keyC, Object[] out) {
        int len = 1 - (keyB * 3);
        byte[] keyBytes = encodedBytes;
        int acc = 100 - keyA;
        int start = 4 + (keyC * 3);
        int pos = -1;
        byte[] out2 = new byte[len];
        int end = len - 1;

        // With no table, acc restarts from end + start and start moves on by one.
        if (keyBytes == null) {
            acc = end + start++;
        }
        while (true) {
            pos++;
            out2[pos] = (byte) acc;
            if (pos == end) {
                // The hibyte constructor sets each char's high byte to 0, so every byte becomes a
                // char in 0..255.
                out[0] = new String(out2, 0);
                return;
            }
            byte b = keyBytes[start];
            start++;
            acc += b;
        }
    }

    @NonNull
    public static FaceCaptureBinding bind(@NonNull View root) {
        int counter = stateB + 71;
        stateA = counter % 128;
        // The lookup path runs when stateB + 71 is even. With stateB at its initial 1, the counter
        // is 72, so the lookups run and stateA becomes 72.
        if ((counter % 2 != 0 ? 91 : 6) == 6) {
            // id always holds the last id tried, so on failure it names the view that was missing.
            int id = R.id.titleText;
            TextView titleText = (TextView) root.findViewById(id);
            if (titleText != null) {
                id = R.id.faceFrame;
                FaceFrameView faceFrame = (FaceFrameView) root.findViewById(id);
                if (faceFrame != null) {
                    id = R.id.closeButton;
                    ImageButton closeButton = (ImageButton) root.findViewById(id);
                    if (closeButton != null) {
                        id = R.id.hintContainer;
                        LinearLayout container = (LinearLayout) root.findViewById(id);
                        if (container != null) {
                            id = R.id.hintText;
                            TextView subtitleText = (TextView) root.findViewById(id);
                            if (subtitleText != null) {
                                id = R.id.logoImage;
                                ImageView iconImage = (ImageView) root.findViewById(id);
                                if (iconImage != null) {
                                    id = R.id.iconAnimation;
                                    LottieAnimationView animationA = (LottieAnimationView) root.findViewById(id);
                                    if (animationA != null) {
                                        id = R.id.hintAnimation;
                                        LottieAnimationView animationB = (LottieAnimationView) root.findViewById(id);
                                        if (animationB != null) {
                                            id = R.id.cameraView;
                                            AutoFitTextureView textureView = (AutoFitTextureView) root.findViewById(id);
                                            if (textureView != null) {
                                                id = R.id.previewView;
                                                PreviewView previewView = (PreviewView) root.findViewById(id);
                                                if (previewView != null) {
                                                    id = R.id.debugOverlay;
                                                    View overlayView = root.findViewById(id);
                                                    int next;
                                                    // A missing overlay falls through to the error
                                                    // report with id still set to R.id.debugOverlay.
                                                    if (overlayView == null) {
                                                        next = stateB + 121;
                                                        stateA = next % 128;
                                                        int parity = next % 2;
                                                    } else {
                                                        id = R.id.toolbar;
                                                        RelativeLayout statusLayout = (RelativeLayout) root.findViewById(id);
                                                        if (statusLayout != null) {
                                                            id = R.id.statusBarBackground;
                                                            TextView errorText = (TextView) root.findViewById(id);
                                                            if (errorText != null) {
                                                                id = R.id.statusText;
                                                                TextView statusText = (TextView) root.findViewById(id);
                                                                if (statusText != null) {
                                                                    id = R.id.versionText;
                                                                    TextView detailText = (TextView) root.findViewById(id);
                                                                    if (detailText != null) {
                                                                        id = R.id.debugButton;
                                                                        Button actionButton = (Button) root.findViewById(id);
                                                                        if (actionButton != null) {
                                                                            // The root is not looked up by id. The view passed
                                                                            // in is itself the layout's top-level
                                                                            // RelativeLayout.
                                                                            RelativeLayout rootLayout = (RelativeLayout) root;
                                                                            return new FaceCaptureBinding(rootLayout, titleText, faceFrame, closeButton, container, subtitleText, iconImage, animationA, animationB, textureView, previewView, overlayView, statusLayout, errorText, statusText, detailText, actionButton);
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                next = stateA + 99;
                                                                stateB = next % 128;
                                                                int parity = next % 2;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A required view is missing: report its resource name
            String resourceName = root.getResources().getResourceName(id);
            // indexOf on an empty string yields -1, so the prefix decoded from charTable is 31
            // characters long.
            int len = TextUtils.indexOf("", '0', 0, 0) + 32;
            int offset = KeyEvent.getDeadChar(0, 0);
            char key = (char) (Color.alpha(0) + 26185);
            Object[] out = new Object[1];
            decodeString(len, offset, key, out);
            // The message is the decoded prefix followed by a resource name of the form
            // package:id/entry.
            String message = ((String) out[0]).intern().concat(resourceName);
            throw new NullPointerException(message);
        }
        TextView titleText = (TextView) root.findViewById(R.id.titleText);
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Sets encodedBytes and tableSeed. The static initializer calls it before assigning the other
     * static fields.
     */
    static void initTables() {
        encodedBytes = new byte[]{
        };
        tableSeed = 206;
    }

    @NonNull
    public static FaceCaptureBinding inflate(@NonNull LayoutInflater inflater) {
        int counter = stateA + 35;
        stateB = counter % 128;
        int parity = counter % 2;
        FaceCaptureBinding inflate = inflateAndAttach(inflater, null, false);
        int next = stateB + 69;
        stateA = next % 128;
        // Returns the binding when stateB + 69 is even.
        if ((next % 2 != 0 ? 82 : 56) == 56) {
            return inflate;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    @NonNull
    private static FaceCaptureBinding inflateAndAttach(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        int counter = stateA + 39;
        stateB = counter % 128;
        int parity = counter % 2;
        View inflate = inflater.inflate(R.layout.face_capture, parent, false);
        if ((attachToParent ? 1 : 0) != 0) {
            int next = stateA + 83;
            stateB = next % 128;
            int nextParity = next % 2;
            parent.addView(inflate);
        }
        return bind(inflate);
    }

    @NonNull
    public View getRoot() {
        int counter = stateB + 99;
        stateA = counter % 128;
        int parity = counter % 2;
        RelativeLayout rootLayout = getRootLayout();
        int next = stateA + 65;
        stateB = next % 128;
        int nextParity = next % 2;
        return rootLayout;
    }

    @NonNull
    public RelativeLayout getRootLayout() {
        int counter = stateA;
        int step = counter + 115;
        stateB = step % 128;
        RelativeLayout relativeLayout;
        if ((step % 2 == 0 ? 4 : 2) != 4) {
            relativeLayout = this.rootLayout;
        } else {
            relativeLayout = this.rootLayout;
            try {
                int i = 86 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        // counter still holds stateA as read on entry, so stateB ends as (stateA + 49) % 128,
        // replacing the earlier assignment.
        counter += 49;
        stateB = counter % 128;
        int parity = counter % 2;
        return relativeLayout;
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so it never throws ClassCastException and the
        // original throwable propagates as it is.
        throw (T) thrown;
    }
}
