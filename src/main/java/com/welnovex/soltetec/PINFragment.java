/*
 * A numeric keypad fragment that builds a PIN in a text view and reports to its host through a
 * listener interface. Digit buttons append to the field, Clear removes the last character, and OK
 * takes the text, empties the field and sends the PIN to onPINEntered. Any click that changes the
 * displayed text also calls onPINChanged. Attaching fails if the host does not implement the
 * listener. Short messages can be shown in the same field, which leaves password mode and is reset
 * two seconds later.
 */
package com.welnovex.soltetec;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PINFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PINFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PINFragment extends Fragment implements View.OnClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1  = "param1";
    /**
     * Argument keys read in onCreate. newInstance sets no arguments, so both values stay null
     * unless a caller supplies a bundle.
     */
    private static final String ARG_PARAM2  = "param2";

    /**
     * Bound in onCreateView; onClick uses this field as the store for the PIN being typed.
     */
    TextView pinTextView                    = null;
    /**
     * Keeps the last PIN confirmed with OK, because OK also empties the field.
     */
    String   enteredPIN                     = "";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach; getListener can restore it from the activity when
     * it is null.
     */
    private OnFragmentInteractionListener mListener;

    public PINFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PINFragment.
     */
    public static PINFragment newInstance() {
        return new PINFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Handle UI
        View myView = inflater.inflate(R.layout.fragment_pin, container, false);
        pinTextView = (TextView) myView.findViewById(R.id.textViewPIN);

        // All twelve buttons share this fragment as their click listener, and onClick tells them
        // apart by view id.
        Button btn0 = (Button) myView.findViewById(R.id.Button0);
        btn0.setOnClickListener(this);
        Button btn1 = (Button) myView.findViewById(R.id.Button1);
        btn1.setOnClickListener(this);
        Button btn2 = (Button) myView.findViewById(R.id.Button2);
        btn2.setOnClickListener(this);
        Button btn3 = (Button) myView.findViewById(R.id.Button3);
        btn3.setOnClickListener(this);
        Button btn4 = (Button) myView.findViewById(R.id.Button4);
        btn4.setOnClickListener(this);
        Button btn5 = (Button) myView.findViewById(R.id.Button5);
        btn5.setOnClickListener(this);
        Button btn6 = (Button) myView.findViewById(R.id.Button6);
        btn6.setOnClickListener(this);
        Button btn7 = (Button) myView.findViewById(R.id.Button7);
        btn7.setOnClickListener(this);
        Button btn8 = (Button) myView.findViewById(R.id.Button8);
        btn8.setOnClickListener(this);
        Button btn9 = (Button) myView.findViewById(R.id.Button9);
        btn9.setOnClickListener(this);
        Button btnClear = (Button) myView.findViewById(R.id.ButtonClear);
        btnClear.setOnClickListener(this);
        Button btnOK = (Button) myView.findViewById(R.id.ButtonOK);
        btnOK.setOnClickListener(this);
        return myView;
    }

    public OnFragmentInteractionListener getListener() {
        // The listener is found lazily: a cached reference is reused, otherwise the current
        // activity is adopted if it implements the interface, and null is returned when neither
        // applies.
        if (mListener != null) {
            return mListener;
        } else {
            Activity activity = getActivity();
            if (activity != null && activity instanceof OnFragmentInteractionListener) {
                mListener = (OnFragmentInteractionListener) activity;
            }
        }
        return mListener;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Gives the host a reference to this fragment once its views exist, so the host can later
        // call displayMessage or setInputTypePassword.
        if (getListener() != null) {
            getListener().onPINFragmentViewReady(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Snapshot of the field before this click; it is compared at the end to decide whether
        // onPINChanged fires.
        String currentPIN = pinTextView.getText().toString();
        if (v.getId() == R.id.Button0) {
            pinTextView.setText(pinTextView.getText() + "0");
        } else if (v.getId() == R.id.Button1) {
            pinTextView.setText(pinTextView.getText() + "1");
        } else if (v.getId() == R.id.Button2) {
            pinTextView.setText(pinTextView.getText() + "2");
        } else if (v.getId() == R.id.Button3) {
            pinTextView.setText(pinTextView.getText() + "3");
        } else if (v.getId() == R.id.Button4) {
            pinTextView.setText(pinTextView.getText() + "4");
        } else if (v.getId() == R.id.Button5) {
            pinTextView.setText(pinTextView.getText() + "5");
        } else if (v.getId() == R.id.Button6) {
            pinTextView.setText(pinTextView.getText() + "6");
        } else if (v.getId() == R.id.Button7) {
            pinTextView.setText(pinTextView.getText() + "7");
        } else if (v.getId() == R.id.Button8) {
            pinTextView.setText(pinTextView.getText() + "8");
        } else if (v.getId() == R.id.Button9) {
            pinTextView.setText(pinTextView.getText() + "9");
        } else if (v.getId() == R.id.ButtonClear) {
            String currentText = pinTextView.getText().toString();
            // Clear on an empty field does nothing; otherwise it drops the last character, so
            // "123" becomes "12".
            if (currentText.length() > 0) {
                currentText = currentText.substring(0, currentText.length() - 1);
                pinTextView.setText(currentText);
            }
        } else if (v.getId() == R.id.ButtonOK) {
            // The text is read before clearMessage wipes the field, and that value goes to the
            // listener.
            enteredPIN = pinTextView.getText().toString();
            clearMessage();
            if (getListener() != null) {
                getListener().onPINEntered(enteredPIN);
            }
        }
        String newPin = pinTextView.getText().toString();
        // Example: with "12" shown, pressing OK calls onPINEntered("12"). The field is then empty,
        // so onPINChanged("") follows. A Clear on an empty field changes nothing, so no event
        // fires.
        if (getListener() != null && !currentPIN.equalsIgnoreCase(newPin)) {
            getListener().onPINChanged(newPin);
        }
    }

    /**
     * Sends the given PIN straight to onPINEntered, bypassing both the text field and enteredPIN.
     */
    public void onButtonPressed(String pin) {
        if (getListener() != null) {
            getListener().onPINEntered(pin);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Fails as soon as the fragment is attached to a host that cannot receive PIN events.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment holds no reference to the activity; getListener may pick
        // it up again from getActivity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onPINEntered(String pin);
        void onPINChanged(String pin);
        void onPINFragmentViewReady(PINFragment pinFragment);
    }

    public void displayMessage(String message) {
        // Looks the field up again in the current view instead of using pinTextView.
        TextView textViewPIN = (TextView) getView().findViewById(R.id.textViewPIN);
        if (textViewPIN != null) {
            /* Remove password mode to display text */
            textViewPIN.setInputType(InputType.TYPE_CLASS_TEXT);
            textViewPIN.setText(message);
            // A no-argument Handler uses the calling thread's looper, so the reset runs on that
            // thread 2000 ms later.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    /* Restore password mode after 2 seconds, unless the view is gone */
                    if (getView() != null) {
                        clearMessage();
                    }
                }
            }, 2000);
        }
    }

    private void clearMessage() {
        // Empties the field and puts it back into masked password input, the state used while
        // digits are typed.
        TextView textViewPIN = (TextView) getView().findViewById(R.id.textViewPIN);
        if (textViewPIN != null) {
            textViewPIN.setText("");
            textViewPIN.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
        }
    }

    public void setInputTypePassword() {
        TextView textViewPIN = (TextView) getView().findViewById(R.id.textViewPIN);
        if (textViewPIN != null) {
            // Switches the field to masked input without clearing it, unlike clearMessage.
            textViewPIN.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
        }
    }
}
