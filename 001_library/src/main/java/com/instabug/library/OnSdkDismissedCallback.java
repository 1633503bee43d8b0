package com.instabug.library;

import com.instabug.library.bugreporting.model.Bug;

/**
 * The listener interface for receiving onSdkDismissed events.
 * The class that is interested in processing a onSdkDismissed
 * event implements this interface. When the onSdkDismissed event
 * occurs, that object's appropriate method is invoked.
 */
public interface OnSdkDismissedCallback {
	/**
	 * Nested in an interface, so this enum is implicitly public and static; callers refer to it as
	 * OnSdkDismissedCallback.DismissType and receive one constant per dismissal callback.
	 */
	enum DismissType {
		/** Represents the feedback submission. */
		SUBMIT,

		/** Represents the feedback cancellation. */
		CANCEL,

		/** Represents the adding attachment. */
		ADD_ATTACHMENT
	}

	/**
	 * Called when the sdk is dismissed and includes both the reason and the type of the dismissal.
	 *
	 * @param dismissType the {@link DismissType dismissType}
	 * @param bugType     the {@link Bug.Type bugType}
	 */
	void onSdkDismissed(DismissType dismissType, Bug.Type bugType);
}
