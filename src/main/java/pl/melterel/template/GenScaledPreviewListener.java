/*
 * Callback that receives an issue's preview bitmap scaled to a requested size.
 */
package pl.melterel.template;

import android.graphics.Bitmap;

interface GenScaledPreviewListener
{
void onFinished (Bitmap bmp);
}
