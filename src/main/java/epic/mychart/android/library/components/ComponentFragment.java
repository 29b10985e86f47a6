package epic.mychart.android.library.components;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;

/**
 * A special fragment that hosts Fragments. It hosts a fragment for the user the interact with.
 * The fragment will most likely have the tag of "fragmentTag".
 */
public class ComponentFragment extends Fragment implements IComponentHost {
    public static Fragment wrapFragment(Fragment fragment) {
        Fragment frag = new ComponentFragment();
        Bundle args = new Bundle();
        // Same key names as ComponentActivity's extras; createFragmentFromArguments reads them
        // back. The wrapped fragment must have a public no-argument constructor.
        args.putBundle("fragmentArguments", fragment.getArguments());
        args.putSerializable("fragmentClassName", fragment.getClass());
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inner fragment is added through the child fragment manager into wp_component_frame
        // in this layout. Commit is asynchronous, so it runs after this view is returned.
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.wp_com_component_fragment, container, false);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // After recreation the child fragment manager restores the inner fragment under this tag,
        // so it is not created twice.
        Fragment frag = fragmentManager.findFragmentByTag("fragmentTag");
        if (frag == null) {
            frag = createFragmentFromArguments();
        }

        // If we couldn't create a fragment, don't do anything.
        if (frag == null) {
            return root;
        }

        // If the fragment isn't already added, add it now.
        if (!frag.isAdded()) {
            transaction.add(R.id.wp_component_frame, frag, "fragmentTag");
        }

        // Commit the transaction.
        if (!transaction.isEmpty()) {
            transaction.commit();
        }

        return root;
    }

    /**
     * Creates a fragment of the class specified in the arguments.
     * @return The new fragment.
     */
    private Fragment createFragmentFromArguments() {
        if (getArguments() == null) {
            // Without arguments no inner fragment is created and the empty layout is returned.
            return null;
        }

        // Find the class and arguments from the arguments bundle.
        Bundle args = getArguments().getBundle("fragmentArguments");
        Class<?> fragmentClass = (Class<?>) getArguments().getSerializable("fragmentClassName");
        Fragment frag = null;
        // A null class leaves frag null. Only instantiation and access errors are caught, so a
        // class that is not a Fragment throws ClassCastException.
        if(fragmentClass != null) {
            try {
                frag = (Fragment)fragmentClass.newInstance();
                frag.setArguments(args);
            } catch (java.lang.InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return frag;
    }

    /**
     * Launches a new fragment as specified by the mode. The frame layout
     * with id "wp_component_frame" will be where it goes.
     *
     * @param fragment The fragment class to launch.
     * @param mode     The mode of what actions will take place.
     */
    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType mode) {
        // Navigation requests are ignored while the fragment is not attached.
        if(getContext() == null){ return; }
        switch (mode) {
            case NEW_WORKFLOW:
                startActivity(ComponentActivity.createIntent(getActivity(), fragment));
                break;
            case REPLACEMENT: {
                // Clear the back stack.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // Perform the transaction to replace the existing fragment with the new one.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Uses the manager holding this fragment, not the child manager from onCreateView.
                // The replacement goes into a wp_component_frame in the parent's view.
                transaction.replace(R.id.wp_component_frame, fragment, "fragmentTag");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
                break;
            }
            case DRILLDOWN: {
                // Perform the transaction to replace the existing fragment with the new one.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.wp_component_frame, fragment, "fragmentTag");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            }
            case INFORMATION_POPOVER:
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    startActivity(ComponentPopupActivity.createPopupIntent(getActivity(), fragment));
                } else {
                    startActivity(ComponentActivity.createIntent(getActivity(), fragment));
                }
                break;
            case ALERT:
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).show(getFragmentManager(), "fragmentTag");
                }
                break;
        }
    }

    /**
     * Sets the title of the component.
     * @param title The new title to set.
     */
    @Override
    public void setComponentTitle(String title) {
    }

    /**
     * Handles a failed web service task.
     * @return true if the failure was handled, otherwise false.
     */
    @Override
    public boolean handleWebServiceTaskFailed(@Nullable WebServiceFailedException ex) {
        // Handle failed task.
        return false;
    }

    /**
     * Handles a failed web service task and attempts to close the host.
     * @return true if the failure was handled, otherwise false.
     */
    @Override
    public boolean handleWebServiceTaskFailedAndClose(@Nullable WebServiceFailedException ex) {
        // Always reports the failure as unhandled and closes nothing.
        return false;
    }
}
