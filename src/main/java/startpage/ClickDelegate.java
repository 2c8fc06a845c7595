/*
 * Click listener that stores an owner and an index, and forwards every click to
 * StartPageController.onClick whatever the index, because its switch has only a default case.
 */
package startpage;

import android.view.View;

public final class ClickDelegate implements View.OnClickListener{

    public final int index;

    public final StartPageController owner;

    public ClickDelegate(StartPageController owner, int index){
        this.index = index;

        this.owner = owner;
    }

    @Override
    public final void onClick(View view){
        switch(index){

            default:
                owner.onClick(view);

                break;
        }
    }
}
