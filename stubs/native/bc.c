/*
 * Stand-in for libbc, the maker's native core: the in-game menu and its renderer behind
 * com.bc.SuperJNI (and, inside the space, com.priletia.space.OverlayCompat.nativeTouch). It keeps
 * only the state those calls reach: the menu rectangle, starting where StartGame puts the touch
 * layer (60,60 770x780) and moved by the drag of a touch; the reload and transmit buttons, both
 * visible and off at first, each toggle flipping and returning the new on-state; and the size of
 * the surface it was last given. Nothing is drawn.
 */
#include <jni.h>

#define ACTION_DOWN 0
#define ACTION_UP 1
#define ACTION_MOVE 2
#define ACTION_CANCEL 3

static float menu_x = 60, menu_y = 60, menu_w = 770, menu_h = 780;
static float last_x, last_y;
static int dragging;
static jboolean reload_on, transmit_on;
static int surface_width, surface_height;

static void drag(int action, float x, float y)
{
    if (action == ACTION_DOWN) {
        dragging = 1;
    } else if (action == ACTION_MOVE && dragging) {
        menu_x += x - last_x;
        menu_y += y - last_y;
    } else if (action == ACTION_UP || action == ACTION_CANCEL) {
        dragging = 0;
    }
    last_x = x;
    last_y = y;
}

JNIEXPORT void JNICALL Java_com_bc_SuperJNI_navateInputEvent(JNIEnv *env, jclass cls, jobject event)
{
    jclass type = (*env)->GetObjectClass(env, event);
    jint action = (*env)->CallIntMethod(env, event, (*env)->GetMethodID(env, type, "getActionMasked", "()I"));
    jfloat x = (*env)->CallFloatMethod(env, event, (*env)->GetMethodID(env, type, "getRawX", "()F"));
    jfloat y = (*env)->CallFloatMethod(env, event, (*env)->GetMethodID(env, type, "getRawY", "()F"));
    (*env)->DeleteLocalRef(env, type);
    drag(action, x, y);
}

JNIEXPORT void JNICALL Java_com_priletia_space_OverlayCompat_nativeTouch(JNIEnv *env, jclass cls,
        jint action, jfloat x, jfloat y, jint buttons, jint pointerType)
{
    drag(action, x, y);
}

JNIEXPORT void JNICALL Java_com_bc_SuperJNI_setSurface(JNIEnv *env, jclass cls, jobject surface,
        jint viewHeight, jint viewWidth)
{
    surface_width = viewWidth;
    surface_height = viewHeight;
}

JNIEXPORT jfloat JNICALL Java_com_bc_SuperJNI_getMenuX(JNIEnv *env, jclass cls) { return menu_x; }
JNIEXPORT jfloat JNICALL Java_com_bc_SuperJNI_getMenuY(JNIEnv *env, jclass cls) { return menu_y; }
JNIEXPORT jfloat JNICALL Java_com_bc_SuperJNI_getMenuW(JNIEnv *env, jclass cls) { return menu_w; }
JNIEXPORT jfloat JNICALL Java_com_bc_SuperJNI_getMenuH(JNIEnv *env, jclass cls) { return menu_h; }

JNIEXPORT jboolean JNICALL Java_com_bc_SuperJNI_isReloadBtnVisible(JNIEnv *env, jclass cls) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_bc_SuperJNI_isReloadBtnOn(JNIEnv *env, jclass cls) { return reload_on; }

JNIEXPORT jboolean JNICALL Java_com_bc_SuperJNI_toggleReloadBtn(JNIEnv *env, jclass cls)
{
    reload_on = !reload_on;
    return reload_on;
}

JNIEXPORT jboolean JNICALL Java_com_bc_SuperJNI_isTransmitBtnVisible(JNIEnv *env, jclass cls) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_bc_SuperJNI_isTransmitBtnOn(JNIEnv *env, jclass cls) { return transmit_on; }

JNIEXPORT jboolean JNICALL Java_com_bc_SuperJNI_toggleTransmitBtn(JNIEnv *env, jclass cls)
{
    transmit_on = !transmit_on;
    return transmit_on;
}
