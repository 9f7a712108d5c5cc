/*
 * One abstract action that subclasses perform on an activity with an integer parameter.
 */
package com.ixmera.taxi.pass.utils;

import android.app.Activity;

public abstract class BaseOpt
{
    public abstract void doOpt (Activity activity, int param);
}
