/*
 * Shows the installed and offered firmware for a peripheral and returns the user's choice to the
 * caller that started it for a result. onCreate builds the title and text from the "fromInfo",
 * "toInfo", "mode", "message" and "infoName" extras, and binds the three buttons to onClick. The
 * OK and cancel buttons finish with RESULT_OK and a choice string under FIRMWARE_EXTRA. The notes
 * button opens an InstructionsDialog for the firmware named by infoName, and that dialog's dismiss
 * callback closes it.
 */
package com.landetia.efoil.manage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landetia.efoil.R;
import com.landetia.efoil.firmware.FirmwareUtilities;
import com.landetia.efoil.help.InstructionsDialog;

/**
 * Presents the user with information about the available firmware
 * package and dialog buttons to proceed with the installation.
 */
public class FirmwareDialog extends FragmentActivity
        implements View.OnClickListener, InstructionsDialog.DismissListener {
    private static final String TAG = "FirmwareDialog";

    /**
     * Result extra key; its value is ManageActivity.CONTINUE_CHOICE or "Cancel".
     */
    public static final String FIRMWARE_EXTRA = "firmware";

    /**
     * Created lazily on the first notes click and reused until onInstructionsDismissed clears it,
     * so repeated clicks show the same instance.
     */
    private InstructionsDialog instructionsDialog;
    private InstructionsDialog pendingDialog;

    private String infoName;

    private void bindClickListener(int id) {
        Button button = findViewById(id);
        button.setOnClickListener(this);
    }

    private void showInstructions() {
        // infoName must be set by onCreate before the notes button can be used.
        if (instructionsDialog == null)
            instructionsDialog = InstructionsDialog.newInstance(FirmwareUtilities.getFirmwareUri(infoName));
        instructionsDialog.show(getSupportFragmentManager(), "instructions_dialog");
    }

    @Override
    public void onInstructionsDismissed() {
        // Clearing the field after dismissing means the next notes click builds a new dialog.
        instructionsDialog.dismiss();
        instructionsDialog = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.firmware_ok_btn_id:
                finishWithChoice(ManageActivity.CONTINUE_CHOICE);
                break;
            case R.id.firmware_notes_btn_id:
                showInstructions();
                break;
            case R.id.firmware_cancel_btn_id:
                // Both choices finish with RESULT_OK, and the caller tells them apart only by this
                // string; leaving by the back button sets no result, so the caller sees
                // RESULT_CANCELED.
                finishWithChoice("Cancel");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String fromInfo = extras.getString("fromInfo");
        String toInfo = extras.getString("toInfo");
        String mode = extras.getString("mode");
        String message = extras.getString("message");
        infoName = extras.getString("infoName");

        setContentView(R.layout.firmware_dialog);
        bindClickListener(R.id.firmware_ok_btn_id);
        bindClickListener(R.id.firmware_cancel_btn_id);
        bindClickListener(R.id.firmware_notes_btn_id);

        // Example: mode "Update", fromInfo "Application 1.0", toInfo "Application 1.2" give the
        // title "Firmware Update" and the text "Application 1.0 is installed." then "Application
        // 1.2 Update is available." on the next line.
        String title = "Firmware " + mode;
        String textLabel = fromInfo + " is installed.\n" +
                toInfo + " " + mode + " is available.";
        // The optional message goes on its own line below; without the null check the literal
        // "null" would be appended.
        if (message != null) textLabel += "\n" + message;

        setTitle(title);
        ((TextView) findViewById(R.id.firmware_text_id)).setText(textLabel);
    }

    /**
     * setResult must come before finish so the caller receives the choice.
     */
    private void finishWithChoice(String choice) {
        Intent resultData = new Intent();
        resultData.putExtra(FIRMWARE_EXTRA, choice);
        setResult(RESULT_OK, resultData);
        finish();
    }
}
