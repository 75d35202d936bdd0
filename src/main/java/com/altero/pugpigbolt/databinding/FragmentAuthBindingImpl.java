/*
 * Binds the authentication screen layout. The constructor maps the layout's thirteen views into an
 * array by slot, passes twelve of them to the parent constructor and keeps the root scroll view,
 * then marks everything dirty and requests a rebind. The only variable it accepts is the theme,
 * and it stores that without marking anything dirty. executeBindings only clears the flags, so no
 * view property is set from bindings. The dirty flags, guarded by synchronizing on this, are what
 * hasPendingBindings reports.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class FragmentAuthBindingImpl extends FragmentAuthBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array. Slot 0 has no entry because it
        // holds the root ScrollView.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.auth_container, 1);
        sViewsWithIds.put(R.id.auth_logo, 2);
        sViewsWithIds.put(R.id.auth_title, 3);
        sViewsWithIds.put(R.id.auth_subtitle, 4);
        sViewsWithIds.put(R.id.auth_message, 5);
        sViewsWithIds.put(R.id.auth_fields, 6);
        sViewsWithIds.put(R.id.auth_submit, 7);
        sViewsWithIds.put(R.id.auth_progress, 8);
        sViewsWithIds.put(R.id.auth_forgotten, 9);
        sViewsWithIds.put(R.id.auth_helpheading, 10);
        sViewsWithIds.put(R.id.auth_needhelp, 11);
        sViewsWithIds.put(R.id.auth_cancel, 12);
    }
    // views
    @NonNull
    private final android.widget.ScrollView scrollView;

    public FragmentAuthBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Thirteen slots cover the root at 0 plus the twelve ids above, and the casts in the
        // private constructor must use these same slot numbers.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private FragmentAuthBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The zero means no observable fields are tracked, which is why onFieldChange returns
        // false. Views go in the parent's parameter order, not slot order, so slot 12
        // (auth_cancel) comes first.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[12]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[6]
            , (com.google.android.material.button.MaterialButton) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[5]
            , (com.google.android.material.button.MaterialButton) bindings[11]
            , (android.widget.ProgressBar) bindings[8]
            , (com.google.android.material.button.MaterialButton) bindings[7]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            );
        this.scrollView = (android.widget.ScrollView) bindings[0];
        this.scrollView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 stands for a full refresh, and this assignment replaces any pending bits
                // rather than ORing into them.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the theme id is recognised. Any other id returns false so the caller knows the
        // value was not applied.
        if (BR.theme == variableId) {
            setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
        // Stores the theme only: no dirty bit is set, no rebind is requested, and nothing in this
        // class reads the stored value.
        this.mTheme = Theme;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clears every pending bit without touching a view, so hasPendingBindings returns
            // false afterwards until invalidateAll runs again.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
