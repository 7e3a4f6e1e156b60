/*
 * Wraps one SharedPreferences file of string values. setPreferenceName must be called first to
 * choose the file. Until then the setter and clear return false and the getter returns null,
 * without touching storage. Writes and clears use commit, so they finish synchronously before
 * returning.
 */
package com.melretra.haccpth;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceHelper
{
    private SharedPreferences _pref;
    private Context _context;

    public SharePreferenceHelper(Context context)
    {
        _context = context;
    }

    public void setPreferenceName(String Name)
    {
        _pref = _context.getSharedPreferences(Name , Context.MODE_PRIVATE);
    }

    public boolean setPreference(String Key, String Value)
    {
        if(_pref == null)
            return false;

        SharedPreferences.Editor editor = _pref.edit();
        editor.putString(Key, Value);
        editor.commit();

        return true;
    }

    /**
     * Returns null, not defvalue, while no file has been chosen.
     */
    public String getPreference(String Key,String defvalue)
    {
        if(_pref == null)
            return null;

        String strText = _pref.getString(Key, defvalue);

        return strText;
    }

    public boolean clearPreference()
    {
        if(_pref == null)
            return false;

        SharedPreferences.Editor editor = _pref.edit();
        editor.clear();
        editor.commit();

        return true;
    }
}
