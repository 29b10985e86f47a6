package com.brivitra.patientengagement.todo.changes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.adapter.ToDoComponentHostFragment;
import com.brivitra.patientengagement.todo.models.ChangeRecord;

/**
 * Fragment for displaying a single change.
 */

public class ToDoChangeDetailHostFragment extends Fragment {
    /**
     * Filled from the arguments in onCreate and passed on to the child fragment.
     */
    private ChangeRecord toDoChange;
    private boolean viewedByUser;
    private ToDoChangeDetailFragment detailFragment;

    /**
     * The argument keys here must match those read in onCreate and getPatientContext.
     */
    public static Fragment newInstance(PatientContext patientContext, ChangeRecord toDoChange, boolean viewedByUser) {
        Fragment fragment = new ToDoChangeDetailHostFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("ToDo.changes.ToDoChangeDetailHostFragment.ToDoChange", toDoChange);
        arguments.putParcelable("ToDo_PatientContext", patientContext);
        arguments.putBoolean("ToDo.changes.ToDoChangeDetailHostFragment.ViewedByUser", viewedByUser);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * The tag lookup keeps a second child from being added when the child manager already holds
     * one. The transaction is committed only when an add was queued, and
     * executePendingTransactions makes it run at once instead of later.
     */
    private void addDetailFragment() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        detailFragment = (ToDoChangeDetailFragment) fm.findFragmentByTag("ToDo.changes.ToDoChangeDetailFragment");
        if (detailFragment == null) {
            // Create a new Fragment
            detailFragment = ToDoChangeDetailFragment.newInstance(getPatientContext(), toDoChange, viewedByUser);
        }

        if (!detailFragment.isAdded()) {
            ft.add(R.id.wp_todo_change_details_fragment_layout, detailFragment, "ToDo.changes.ToDoChangeDetailFragment");
        }
        if (!ft.isEmpty()) {
            ft.commit();
            fm.executePendingTransactions();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getResources().getString(R.string.wp_todo_changes_activity));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh instance the field is null, so the record and the viewed flag come from the
        // arguments before the child is created with them.
        if (toDoChange == null) {
            Bundle args = getArguments();
            if (args != null) {
                toDoChange = args.getParcelable("ToDo.changes.ToDoChangeDetailHostFragment.ToDoChange");
                viewedByUser = args.getBoolean("ToDo.changes.ToDoChangeDetailHostFragment.ViewedByUser");
            }
        }
        addDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_todo_change_details_fragment, container, false);

        if (getPatientContext() != null &&
                getPatientContext().getOrganization() != null &&
                getPatientContext().getOrganization().getTheme() != null) {
            // The theme's background color goes on the wp_root view; without a full context,
            // organization and theme, the layout's own background stays.
            rootView.findViewById(R.id.wp_root).setBackgroundColor(getPatientContext().getOrganization().getTheme().getBackgroundColor());
        }

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        //reset title
        getActivity().setTitle(getString(R.string.wp_todo_title));
        //make the host fragment's content accessible again
        Fragment hostFragment = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        if (hostFragment != null && hostFragment instanceof ToDoComponentHostFragment) {
            ((ToDoComponentHostFragment) hostFragment).setContentAccessible(true);
        }
    }

}
