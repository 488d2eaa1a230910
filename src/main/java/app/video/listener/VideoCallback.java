/*
 * Declares callbacks a video host implements: taking a user-state listener and receiving activity
 * results.
 */
package app.video.listener;

import android.content.Intent;

import com.tencent.tbs.video.interfaces.IUserStateChangedListener;

public interface VideoCallback {
     void setUserStateListener(IUserStateChangedListener mUserStateListener);
     void onActivityResult(int requestCode, int resultCode, Intent data);
}
