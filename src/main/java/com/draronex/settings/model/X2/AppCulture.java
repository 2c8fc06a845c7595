/*
 * Describes a UI language as an id and a display name, serializable so it can be stored or passed
 * around. create turns a culture code into one of the shared AppConstant instances, and equals
 * compares by id alone. compareTo treats all cultures as equal, so ordering carries no meaning.
 */
package com.draronex.settings.model.X2;

import android.text.TextUtils;

import com.draronex.settings.model.AppConstant;

import java.io.Serializable;

public class AppCulture implements Serializable, Comparable {
    /**
     * Culture code matched by create and the only field equals looks at; name plays no part in
     * equality.
     */
    public String id;
    public String name;

    /**
     * Leaves id and name null; an instance built this way equals nothing, not even itself, until
     * id is set.
     */
    public AppCulture() {
    }

    public AppCulture(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Compares code with each constant's id in the order listed and returns the first match
     * itself, not a copy, so changing its fields changes the shared AppConstant value; a code that
     * matches none of the listed ids yields CULTURE_UNKNOWN.
     */
    public static AppCulture create(String code) {
        if (TextUtils.equals(code, AppConstant.CULTURE_CH.id)) {
            return AppConstant.CULTURE_CH;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_TW.id)) {
            return AppConstant.CULTURE_TW;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_AR.id)) {
            return AppConstant.CULTURE_AR;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_DE.id)) {
            return AppConstant.CULTURE_DE;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_EL.id)) {
            return AppConstant.CULTURE_EL;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_EN.id)) {
            return AppConstant.CULTURE_EN;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_ES.id)) {
            return AppConstant.CULTURE_ES;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_FA.id)) {
            return AppConstant.CULTURE_FA;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_FR.id)) {
            return AppConstant.CULTURE_FR;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_ID.id)) {
            return AppConstant.CULTURE_ID;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_IT.id)) {
            return AppConstant.CULTURE_IT;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_JA.id)) {
            return AppConstant.CULTURE_JA;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_KO.id)) {
            return AppConstant.CULTURE_KO;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_NL.id)) {
            return AppConstant.CULTURE_NL;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_NO.id)) {
            return AppConstant.CULTURE_NO;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_PL.id)) {
            return AppConstant.CULTURE_PL;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_PT.id)) {
            return AppConstant.CULTURE_PT;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_RU.id)) {
            return AppConstant.CULTURE_RU;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_TR.id)) {
            return AppConstant.CULTURE_TR;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_TH.id)) {
            return AppConstant.CULTURE_TH;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_FI.id)) {
            return AppConstant.CULTURE_FI;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_VN.id)) {
            return AppConstant.CULTURE_VN;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_HU.id)) {
            return AppConstant.CULTURE_HU;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_DA.id)) {
            return AppConstant.CULTURE_DA;
        }
        if (TextUtils.equals(code, AppConstant.CULTURE_BR.id)) {
            return AppConstant.CULTURE_BR;
        }
        return AppConstant.CULTURE_UNKNOWN;
    }

    @Override
    public boolean equals(Object obj) {
        // Stays false unless both ids are non-null and equal; two cultures with the same id but
        // different names are equal.
        boolean b = false;
        if (obj instanceof AppCulture) {
            AppCulture temp = (AppCulture) obj;
            if (this.id != null && temp.id != null) {
                b = this.id.equals(temp.id);
            }
        }
        return b;
    }

    @Override
    public int compareTo(Object obj) {
        // Returns 0 for any argument, so a stable sort such as Collections.sort leaves a list of
        // cultures in its original order.
        return 0;
    }
}
