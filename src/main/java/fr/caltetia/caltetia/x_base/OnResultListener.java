/*
 * Callback interface that receives a result code together with an Intent carrying the result data.
 */
package fr.caltetia.caltetia.x_base;

import android.content.Intent;

public interface OnResultListener {
    public void onResult(int resultCode, Intent data);
}
