/*
 * Single-method listener whose onLoaded carries no data, only the fact of the call.
 */
package jp.pelvovo.furimaalert.loader;

public interface OnLoadImageCallback {
    void onLoaded();
}
