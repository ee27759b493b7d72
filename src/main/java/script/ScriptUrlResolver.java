package script;

import android.util.Log;

import c6.d;

import d6.v_2;

import j5.k_2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import p5.i_2;

import u5.e_2;

import v5.g_2;

public final class ScriptUrlResolver extends i_2 implements e_2 {
    public final String url;

    public ScriptUrlResolver(String url, n5.e_2 continuation) {
        super(2, continuation);
        this.url = url;
    }

    @Override
    public final Object j(Object scope, Object continuation) {
        return ((ScriptUrlResolver) l((v_2) scope, (n5.e_2) continuation)).n(k_2.a);
    }

    @Override
    public final n5.e_2 l(Object value, n5.e_2 continuation) {
        return new ScriptUrlResolver(this.url, continuation);
    }

    @Override
    public final Object n(Object obj) {
        y6.a_2.E1(obj);

        String url = this.url;
        try {
            // Splits "<script url>.js/<id>" into the script location and the id passed to the script.
            final Pattern pattern = Pattern.compile("^(https?://.*?\\.js|local://.*?\\.js|file://.*?\\.js)/(.*)$", 66);
            g_2.k(pattern, "compile(...)");

            final Matcher matcher = pattern.matcher(url);
            g_2.k(matcher, "matcher(...)");

            c6.e_2 match;
            if (!matcher.find(0)) {
                match = null;
            } else {
                match = new c6.e_2(matcher, url);
            }
            if (match != null) {
                return ScriptManager.resolvePlayUrl((String) ((d) match.a()).get(1), (String) ((d) match.a()).get(2));
            }
            return url;
        } catch (Exception e) {
            Log.e("ScriptManager", "Failed to resolve script URL: " + url, e);
            return url;
        }
    }
}
