/*
 * Stand-in for the device's OpenGL ES 1.x renderer, which Robolectric does not have. It answers what
 * the game asks of the driver (texture names from glGenTextures, limits from glGetIntegerv, strings
 * from glGetString, no errors) and counts the draw calls per primitive; every other call does
 * nothing.
 */
package com.pelmera.stubs;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class GlStandIn {
    /** Draw calls (glDrawArrays and glDrawElements) per primitive, e.g. GL10.GL_POINTS. */
    public final Map<Integer, Integer> drawCalls = new HashMap<Integer, Integer>();
    /** Elements drawn per primitive: points, or triangle indices. */
    public final Map<Integer, Integer> drawnElements = new HashMap<Integer, Integer>();
    /** Texture names handed out so far. */
    public int texturesMade = 0;

    public final GL10 gl = (GL10) Proxy.newProxyInstance(GlStandIn.class.getClassLoader(),
            new Class<?>[] { GL10.class, GL11.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "glGenTextures":
                        int[] ids = (int[]) args[1];
                        for (int i = 0; i < (Integer) args[0]; i++) ids[(Integer) args[2] + i] = ++texturesMade;
                        return null;
                    case "glGetIntegerv":
                        if (args[1] instanceof int[]) limit((Integer) args[0], (int[]) args[1], (Integer) args[2]);
                        return null;
                    case "glGetString":
                        return (Integer) args[0] == GL10.GL_VERSION ? "OpenGL ES-CM 1.1 stand-in"
                                : (Integer) args[0] == GL10.GL_EXTENSIONS ? "GL_OES_point_sprite GL_OES_point_size_array" : "stand-in";
                    case "glDrawArrays":
                    case "glDrawElements":
                        drawCalls.merge((Integer) args[0], 1, Integer::sum);
                        drawnElements.merge((Integer) args[0], (Integer) args[method.getName().equals("glDrawArrays") ? 2 : 1], Integer::sum);
                        return null;
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "GlStandIn";
                    default:
                        Class<?> type = method.getReturnType();
                        // Every other query gives false, 0 or null, so glIsEnabled returns false
                        // even after glEnable, unlike a real driver, which reports what was
                        // enabled.
                        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                }
            });

    private static void limit(int name, int[] values, int offset) {
        switch (name) {
            case GL10.GL_MAX_TEXTURE_SIZE: values[offset] = 2048; break;
            case GL10.GL_ALIASED_POINT_SIZE_RANGE:
            case GL10.GL_SMOOTH_POINT_SIZE_RANGE: values[offset] = 1; values[offset + 1] = 64; break;
            case GL10.GL_DEPTH_BITS: values[offset] = 16; break;
            // Any other name gets 8 in its first slot, whatever value a real driver would report
            // for it.
            default: values[offset] = 8;
        }
    }
}
