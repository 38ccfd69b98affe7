/*
 * Estimates how long a download will take from a file size, an amount already downloaded and an
 * average speed, and shows the remaining time in an Android activity. onCreate loads saved units
 * and settings, then wires three unit buttons to choice dialogs and three number fields to text
 * watchers. Those handlers, the preference listener and onResume all call recalculate, which turns
 * each input into bits through parseNumber and the per-unit factors, then builds hours, days and
 * years into resultText for the caller to show. The unit name fields, the choice arrays and the
 * button texts are shared state: updateUnitNames must run before updateChoices, because the arrays
 * take the current name strings. Unit choices and the last speed value are saved to the default
 * shared preferences and restored at the next start.
 */
package com.raldania.downloadcalc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Single activity that keeps all calculator state in fields; recalculate reads the button texts
 * and field contents again on every call, so the fields mostly carry values between parseNumber,
 * recalculate and the listeners.
 */
public class Calc extends Activity {
	
	// number input
	EditText fileSizeInput, alreadyDownloadedInput, speedInput;
	
	// text
	TextView fileSizeLabel, alreadyDownloadedLabel, speedLabel, answerView;
	
	// buttons
	Button fileUnitsButton, alreadyDownloadedButton, speedButton;
	
	// units
	String fileUnits, alreadyDownloadedUnits, speedUnits;

	// unit labels
	String kilobyteUnit, megabyteUnit, gigabyteUnit, terabyteUnit, 
		   petabyteUnit, exabyteUnit;
	/**
	 * Fixed labels set by updateUnitNames whatever the SI setting; percentUnit is offered only
	 * among the already-downloaded choices.
	 */
	String byteUnit, percentUnit;
	
	// speed unit labels
	String byteSpeedUnit, kilobyteSpeedUnit, megabyteSpeedUnit,
		   gigabyteSpeedUnit, terabyteSpeedUnit, petabyteSpeedUnit,
		   exabyteSpeedUnit;
	/**
	 * Bit-rate labels do not change with the SI setting; recalculate maps each to a power of 1024
	 * bits per second, with bps as factor 1.
	 */
	String bitSpeedUnit, kilobitSpeedUnit, megabitSpeedUnit, gigabitSpeedUnit,
		   terabitSpeedUnit, petabitSpeedUnit, exabitSpeedUnit;
	
	// unit choices
	CharSequence[] fileUnitChoices;
	/**
	 * Same units as the file choices with the percent option first; rebuilt by updateChoices, so a
	 * dialog opened later shows the current unit names.
	 */
	CharSequence[] alreadyDownloadedChoices;
	/**
	 * Byte rates run from largest to smallest, then bit rates from smallest to largest;
	 * updateChoices cuts the top of both ranges at tera, peta or exa.
	 */
	CharSequence[] speedChoices;
		
	// initial SI Units setting
	boolean siUnits;
	
	// initial petabyte setting
	boolean petaEnabled;
	
	// initial exabyte setting
	boolean exaEnabled;

	// initial speed value setting
    boolean keepSpeedValue;
	
    // analytics
    private Tracker tracker;

    // GUI startup flag
	boolean initialized;

	//  the actual meat of the thing
	String numberText;
	/**
	 * Set by recalculate on every call; recalculate does not touch the view, so each caller copies
	 * this into answerView afterwards.
	 */
	String resultText;
	/**
	 * parsedNumber holds the output of parseNumber; the three factors give bits per unit of the
	 * current button text and keep their previous value when the text matches no unit tested.
	 */
	Double parsedNumber, fileSizeFactor, alreadyDownloadedFactor, speedFactor;
	/**
	 * Only the ratio of remainingBits to bitsPerSecond reaches the result. alreadyDownloadedAmount
	 * holds bits, or a plain percentage when the unit is "%".
	 */
	Double remainingBits, alreadyDownloadedAmount, bitsPerSecond;
	/**
	 * Whole seconds left, rounded from remainingBits over bitsPerSecond; values above
	 * 9,000,000,000,000,000,000 are shown as the too-much message instead of a time.
	 */
	long totalSeconds;
	/**
	 * Boxed flag set on every pass that has a speed, before it is read; true replaces the result
	 * with the already-downloaded-too-big message.
	 */
	Boolean downloadedTooBig;
	
	// Last used speed value
	String lastSpeedValue;
	
	// Locale
	Locale locale = Locale.getDefault();
	
	// number format
	MessageFormat messageFormat;

	// Reset value on settings change
	SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    	// Swaps each button between the two forms of the same prefix, e.g. MB to MiB when the
	    	// setting is on; B, %, B/s and the bit-rate labels have one form and are left alone.
	    	// The tests run one after another, and a swapped text matches none of the later tests,
	    	// so each button changes at most once.
	    	if (key.equals("pref_si_checkbox")) {
    			// Default true agrees with the default onCreate uses for this key.
    			siUnits = sharedPreferences.getBoolean("pref_si_checkbox", true);
    			if (siUnits) {
    				if (fileUnitsButton.getText().toString().equals("kB")) {
    		    		fileUnitsButton.setText("KiB");
    		    	}
    				if (fileUnitsButton.getText().toString().equals("MB")) {
    		    		fileUnitsButton.setText("MiB");
    		    	}
    				if (fileUnitsButton.getText().toString().equals("GB")) {
    		    		fileUnitsButton.setText("GiB");
    		    	}
    				if (fileUnitsButton.getText().toString().equals("TB")) {
    		    		fileUnitsButton.setText("TiB");
    		    	}
    				if (fileUnitsButton.getText().toString().equals("PB")) {
    		    		fileUnitsButton.setText("PiB");
    		    	}
    				if (fileUnitsButton.getText().toString().equals("EB")) {
    		    		fileUnitsButton.setText("EiB");
    		    	}
    				if (alreadyDownloadedButton.getText().toString().equals("kB")) {
    		    		alreadyDownloadedButton.setText("KiB");
    		    	}
    				if (alreadyDownloadedButton.getText().toString().equals("MB")) {
    		    		alreadyDownloadedButton.setText("MiB");
    		    	}
    				if (alreadyDownloadedButton.getText().toString().equals("GB")) {
    		    		alreadyDownloadedButton.setText("GiB");
    		    	}
    				if (alreadyDownloadedButton.getText().toString().equals("TB")) {
    		    		alreadyDownloadedButton.setText("TiB");
    		    	}
    				if (alreadyDownloadedButton.getText().toString().equals("PB")) {
    		    		alreadyDownloadedButton.setText("PiB");
    		    	}
    				if (alreadyDownloadedButton.getText().toString().equals("EB")) {
    		    		alreadyDownloadedButton.setText("EiB");
    		    	}
    				if (speedButton.getText().toString().equals("kB/s")) {
    		    		speedButton.setText("KiB/s");
    		    	}
    				if (speedButton.getText().toString().equals("MB/s")) {
    		    		speedButton.setText("MiB/s");
    		    	}
    				if (speedButton.getText().toString().equals("GB/s")) {
    		    		speedButton.setText("GiB/s");
    		    	}
    				if (speedButton.getText().toString().equals("TB/s")) {
    		    		speedButton.setText("TiB/s");
    		    	}
    				if (speedButton.getText().toString().equals("PB/s")) {
    		    		speedButton.setText("PiB/s");
    		    	}
    				if (speedButton.getText().toString().equals("EB/s")) {
    		    		speedButton.setText("EiB/s");
    		    	}
	    		} else {
    				// Setting off: turn the KiB-style labels back into the kB-style ones, again at
    				// most one change per button.
    				if (fileUnitsButton.getText().toString().equals("KiB")) {
    		    		fileUnitsButton.setText("kB");
    		    	}
    				if (fileUnitsButton.getText().toString().equals("MiB")) {
    		    		fileUnitsButton.setText("MB");
    		    	}
    				if (fileUnitsButton.getText().toString().equals("GiB")) {
    		    		fileUnitsButton.setText("GB");
    		    	}
    				if (fileUnitsButton.getText().toString().equals("TiB")) {
    		    		fileUnitsButton.setText("TB");
    		    	}
    				if (fileUnitsButton.getText().toString().equals("PiB")) {
    		    		fileUnitsButton.setText("PB");
    		    	}
    				if (fileUnitsButton.getText().toString().equals("EiB")) {
    		    		fileUnitsButton.setText("EB");
    		    	}
    				if (alreadyDownloadedButton.getText().toString().equals("KiB")) {
    		    		alreadyDownloadedButton.setText("kB");
    		    	}
    				if (alreadyDownloadedButton.getText().toString().equals("MiB")) {
    		    		alreadyDownloadedButton.setText("MB");
    		    	}
    				if (alreadyDownloadedButton.getText().toString().equals("GiB")) {
    		    		alreadyDownloadedButton.setText("GB");
    		    	}
    				if (alreadyDownloadedButton.getText().toString().equals("TiB")) {
    		    		alreadyDownloadedButton.setText("TB");
    		    	}
    				if (alreadyDownloadedButton.getText().toString().equals("PiB")) {
    		    		alreadyDownloadedButton.setText("PB");
    		    	}
    				if (alreadyDownloadedButton.getText().toString().equals("EiB")) {
    		    		alreadyDownloadedButton.setText("EB");
    		    	}
    				if (speedButton.getText().toString().equals("KiB/s")) {
    		    		speedButton.setText("kB/s");
    		    	}
    				if (speedButton.getText().toString().equals("MiB/s")) {
    		    		speedButton.setText("MB/s");
    		    	}
    				if (speedButton.getText().toString().equals("GiB/s")) {
    		    		speedButton.setText("GB/s");
    		    	}
    				if (speedButton.getText().toString().equals("TiB/s")) {
    		    		speedButton.setText("TB/s");
    		    	}
    				if (speedButton.getText().toString().equals("PiB/s")) {
    		    		speedButton.setText("PB/s");
    		    	}
    				if (speedButton.getText().toString().equals("EiB/s")) {
    		    		speedButton.setText("EB/s");
    		    	}
	    		}	
		    }

	    	// Buttons showing a unit that is no longer offered fall back to tera, the largest unit
	    	// still offered. The comparisons use the names from the last updateUnitNames run; only
	    	// one key changes per call, so these agree with the button text. While exa is on,
	    	// updateChoices still offers peta and exa, so nothing falls back.
	    	if (key.equals("pref_peta_checkbox")) {
	    		petaEnabled = sharedPreferences.getBoolean("pref_peta_checkbox", true);
	    		if (!petaEnabled && !exaEnabled) {
    				if (fileUnitsButton.getText().toString().equals(petabyteUnit)) {
    		    		fileUnitsButton.setText(terabyteUnit);
    		    	}
    				if (fileUnitsButton.getText().toString().equals(exabyteUnit)) {
    		    		fileUnitsButton.setText(terabyteUnit);
    		    	}
    				if (alreadyDownloadedButton.getText().toString().equals(petabyteUnit)) {
    		    		alreadyDownloadedButton.setText(terabyteUnit);
    		    	}
    				if (alreadyDownloadedButton.getText().toString().equals(exabyteUnit)) {
    		    		alreadyDownloadedButton.setText(terabyteUnit);
    		    	}
    				if (speedButton.getText().toString().equals(petabyteSpeedUnit)) {
    		    		speedButton.setText(terabyteSpeedUnit);
    		    	}
    				if (speedButton.getText().toString().equals(exabyteSpeedUnit)) {
    		    		speedButton.setText(terabyteSpeedUnit);
    		    	}
    				// Bit rates fall back the same way, Pbps and Ebps both becoming Tbps.
    				if (speedButton.getText().toString().equals(exabitSpeedUnit)) {
    		    		speedButton.setText(terabitSpeedUnit);
    		    	}
    				if (speedButton.getText().toString().equals(petabitSpeedUnit)) {
    		    		speedButton.setText(terabitSpeedUnit);
    		    	}

	    		}
	    	}
		    if (key.equals("pref_exa_checkbox")) {
	    		exaEnabled = sharedPreferences.getBoolean("pref_exa_checkbox", true);
	    		// Exa units step down one level to the matching peta label, for byte rates and bit
	    		// rates alike.
	    		if (!exaEnabled) {
    				if (fileUnitsButton.getText().toString().equals(exabyteUnit)) {
    		    		fileUnitsButton.setText(petabyteUnit);
    		    	}
    				if (alreadyDownloadedButton.getText().toString().equals(exabyteUnit)) {
    		    		alreadyDownloadedButton.setText(petabyteUnit);
    		    	}
    				if (speedButton.getText().toString().equals(exabyteSpeedUnit)) {
    		    		speedButton.setText(petabyteSpeedUnit);
    		    	}
    				if (speedButton.getText().toString().equals(exabitSpeedUnit)) {
    		    		speedButton.setText(petabitSpeedUnit);
    		    	}
	    		}
	    	}
	    	
	    	// Rename first so the arrays rebuilt by updateChoices hold the current label form,
	    	// then refresh the answer, since the factors follow the new button texts.
	    	updateUnitNames();
	    	updateChoices();
	    	recalculate();
	    	answerView.setText(resultText);
	    	
	    }
	};

	/**
	 * Normalises numberText in place into a form Double.valueOf accepts and stores the value in
	 * parsedNumber; callers load numberText first and read parsedNumber afterwards. Text that
	 * still cannot be parsed yields 0.
	 */
	public void parseNumber() {
		// A trailing E, as while an exponent is being typed, is dropped so "2E" reads as 2 instead
		// of failing.
		if (numberText.length() > 0 && numberText.charAt(numberText.length()-1) == 'E') {
			numberText = numberText.substring(0, numberText.length() - 1);
		}

		// After onCreate, locale is either US or Canada. In en_US commas are grouping marks and
		// are removed, so "1,500.5" becomes 1500.5; otherwise spaces are removed and commas turn
		// into the decimal point, so "1 500,5" becomes 1500.5.
		if (locale.toString().equals("en_US")) {
			numberText = numberText.replaceAll(",", "");
		} else {
			numberText = numberText.replaceAll("\\s", "").replaceAll(",", "\\.");

		}
		// Example: ".5" becomes "0.5".
		if (numberText.length() > 0 && numberText.charAt(0) == '.') {
			numberText = "0" + numberText;
		}
		// Counts decimal points after the comma conversion; "1.2.3" has two, so the value is
		// forced to 0 and an alert is shown. recalculate parses every filled field on each call,
		// so the alert comes back on each recalculation while such text remains.
		int dotCount = 0;
		for (int i = 0; i < numberText.length(); i++)
		{
		    char c = numberText.charAt(i);
		    if (c == '.') {
		    	dotCount++;
		    }
		}
			if (dotCount > 1) {
    	    	numberText = "0";

	    	// Dialog that cannot be cancelled by touching outside it; its Ok button only closes
	    	// it, and parsing goes on without waiting for it.
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(getString(R.string.decimal_title));
	    	builder.setMessage(getString(R.string.decimal_error) + "").setCancelable(false)
	    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    		}
	    	});
	    	builder.show();
	    }
	    
	    // Double.valueOf also accepts exponent forms such as "2E3". Text that is no number yet,
	    // such as a lone "E", counts as 0 like an empty field.
	    try {
	    	parsedNumber = Double.valueOf(numberText);
	    }
	    catch (NumberFormatException e) {
	    	parsedNumber = 0d;
	    }
	}

	/**
	 * Converts the three inputs to bits and bits per second, subtracts what is already downloaded
	 * and formats the remaining time into resultText. Units are read from the button texts, so
	 * these must hold one of the labels tested below. An empty size or downloaded field counts as
	 * 0; an empty speed field gives the please-enter-speed message instead of a time.
	 */
	public void recalculate() {
		// Factors are bits per unit using powers of 1024: the kB-style and KiB-style labels of a
		// prefix map to the same value, e.g. MB and MiB both give 1024 × 1024 × 8 = 8,388,608
		// bits.
		if (fileUnitsButton.getText().equals("B")) {
	    	fileSizeFactor = 8d;
	    }
	    if (fileUnitsButton.getText().equals("kB") || fileUnitsButton.getText().equals("KiB")) {
	    	fileSizeFactor = 1024d * 8d;
	    }
	    if (fileUnitsButton.getText().equals("MB") || fileUnitsButton.getText().equals("MiB")) {
	    	fileSizeFactor = 1024d * 1024d * 8d;
	    }
	    if (fileUnitsButton.getText().equals("GB") || fileUnitsButton.getText().equals("GiB")) {
	    	fileSizeFactor = 1024d * 1024d * 1024d * 8d;
	    }
	    if (fileUnitsButton.getText().equals("TB") || fileUnitsButton.getText().equals("TiB")) {
	    	fileSizeFactor = 8.79609302221E12;
	    }
	    if (fileUnitsButton.getText().equals("PB") || fileUnitsButton.getText().equals("PiB")) {
	    	fileSizeFactor = 1024d * 1024d * 1024d * 1024d * 1024d * 8d;
	    }
	    if (fileUnitsButton.getText().equals("EB") || fileUnitsButton.getText().equals("EiB")) {
	    	fileSizeFactor = 1024d * 1024d * 1024d * 1024d * 1024d * 1024d * 8d;
	    }
		// The percent label sets no factor here; the percent case further down does without one.
		if (alreadyDownloadedButton.getText().equals("B")) {
			alreadyDownloadedFactor = 8d;
	    }
	    if (alreadyDownloadedButton.getText().equals("kB") || alreadyDownloadedButton.getText().equals("KiB")) {
	    	alreadyDownloadedFactor = 1024d * 8d;
	    }
	    if (alreadyDownloadedButton.getText().equals("MB") || alreadyDownloadedButton.getText().equals("MiB")) {
	    	alreadyDownloadedFactor = 1024d * 1024d * 8d;
	    }
	    if (alreadyDownloadedButton.getText().equals("GB") || alreadyDownloadedButton.getText().equals("GiB")) {
	    	alreadyDownloadedFactor = 1024d * 1024d * 1024d * 8d;
	    }
	    if (alreadyDownloadedButton.getText().equals("TB") || alreadyDownloadedButton.getText().equals("TiB")) {
	    	alreadyDownloadedFactor = 8.79609302221E12;
	    }
	    if (alreadyDownloadedButton.getText().equals("PB") || alreadyDownloadedButton.getText().equals("PiB")) {
	    	alreadyDownloadedFactor = 1024d * 1024d * 1024d * 1024d * 1024d * 8d;
	    }
	    if (alreadyDownloadedButton.getText().equals("EB") || alreadyDownloadedButton.getText().equals("EiB")) {
	    	alreadyDownloadedFactor = 1024d * 1024d * 1024d * 1024d * 1024d * 1024d * 8d;
	    }
	    // Byte rates multiply by 8 as above; the bit rates below use the bare power of 1024, e.g.
	    // Mbps gives 1,048,576 bits per second.
	    if (speedButton.getText().equals("EB/s") || speedButton.getText().equals("EiB/s")) {
	    	speedFactor = 1024d * 1024d * 1024d * 1024d * 1024d * 1024d * 8d;
	    }
	    if (speedButton.getText().equals("PB/s") || speedButton.getText().equals("PiB/s")) {
	    	speedFactor = 1024d * 1024d * 1024d * 1024d * 1024d * 8d;
	    }
	    if (speedButton.getText().equals("TB/s") || speedButton.getText().equals("TiB/s")) {
	    	speedFactor = 8.79609302221E12;
	    }
	    if (speedButton.getText().equals("GB/s") || speedButton.getText().equals("GiB/s")) {
	    	speedFactor = 1024d * 1024d * 1024d * 8d;
	    }
	    if (speedButton.getText().equals("MB/s") || speedButton.getText().equals("MiB/s")) {
	    	speedFactor = 1024d * 1024d * 8d;
	    }
	    if (speedButton.getText().equals("kB/s") || speedButton.getText().equals("KiB/s")) {
	    	speedFactor = 1024d * 8d;
	    }
	    if (speedButton.getText().equals("B/s")) {
	    	speedFactor = 8d;
	    }
	    if (speedButton.getText().equals("bps")) {
	    	speedFactor = 1d;
	    }
	    if (speedButton.getText().equals("kbps")) {
	    	speedFactor = 1024d;
	    }
	    if (speedButton.getText().equals("Mbps")) {
	    	speedFactor = 1024d * 1024d;
	    }
	    if (speedButton.getText().equals("Gbps")) {
	    	speedFactor = 1024d * 1024d * 1024d;
	    }
	    if (speedButton.getText().equals("Tbps")) {
	    	speedFactor = 1024d * 1024d * 1024d * 1024d;
	    }
	    if (speedButton.getText().equals("Pbps")) {
	    	speedFactor = 1024d * 1024d * 1024d * 1024d * 1024d;
	    }
	    if (speedButton.getText().equals("Ebps")) {
	    	speedFactor = 1024d * 1024d * 1024d * 1024d * 1024d * 1024d;
	    }
	    
	    // Example: 200 with MiB gives 200 × 8,388,608 = 1,677,721,600 bits.
	    if (fileSizeInput.getText().length() > 0) {
	    	numberText = fileSizeInput.getText().toString();
	    	parseNumber();
	    	remainingBits = parsedNumber * fileSizeFactor;
	    }
	    else {
	    	remainingBits = Double.valueOf("0");
	    }
	    if (alreadyDownloadedInput.getText().length() > 0) {
	    	numberText = alreadyDownloadedInput.getText().toString();
	    	parseNumber();
	    	// A percentage is kept as the plain number, e.g. 25, and applied to the file size
	    	// further down.
	    	if (alreadyDownloadedButton.getText().equals("%")) {
	    		alreadyDownloadedAmount = parsedNumber;
	    	}
	    	else {
	    		alreadyDownloadedAmount = parsedNumber * alreadyDownloadedFactor;
	    	}
	    }
	    else {
	    	alreadyDownloadedAmount = Double.valueOf("0");
		}
	    // Converts the typed speed with the factor of the speed button whenever the field has
	    // text.
	    if (speedInput.getText().length() > 0) {
	    	numberText = speedInput.getText().toString();
	    	parseNumber();
	    	bitsPerSecond = parsedNumber * speedFactor;
	    }

	    // A time is computed only when a speed is entered; this branch fills resultText with the
	    // formatted time or, at its end, with a warning message.
	    if (speedInput.getText().length() != 0) {
        	numberText = speedInput.getText().toString();
        	parseNumber();
        	bitsPerSecond = parsedNumber * speedFactor;

        	// Subtract already downloaded if set
        	if (alreadyDownloadedButton.getText().equals("%")) {
        		// Example: 25% of 200 MiB leaves 150 MiB. Anything over 100% sets the flag and
        		// leaves remainingBits unchanged.
        		if (alreadyDownloadedAmount <= 100) {
            		remainingBits = remainingBits - ((remainingBits * alreadyDownloadedAmount) / 100);
            		downloadedTooBig = false;
        		}
        		else {
        			downloadedTooBig = true;
        		}
        	}
        	else {
        		// Absolute amount: an amount equal to the file leaves 0 bits and a result of
        		// 00:00:00; a larger amount keeps remainingBits unchanged and sets the flag.
        		if (remainingBits >= alreadyDownloadedAmount) {
        			remainingBits = remainingBits - alreadyDownloadedAmount;
        			downloadedTooBig = false;
        		}
        		else {
        			downloadedTooBig = true;
        		}
        	}
	        // Example: 1,677,721,600 bits at 1 MiB/s (8,388,608 bits per second) gives 200
	        // seconds. A speed of 0 makes the quotient infinite, which Math.round turns into
	        // Long.MAX_VALUE and so into the too-much message; 0 bits at speed 0 gives NaN, which
	        // rounds to 0.
	        totalSeconds = Math.round(remainingBits / bitsPerSecond);
	    	// Example: 90,061 s gives 25 hours, 61 s left in the hour, 1 minute and 1 second,
	    	// shown as 25:01:01.
	    	long hours = totalSeconds / 3600;
	    	long secondsInHour = totalSeconds % 3600;
	    	long minutes = secondsInHour / 60;
	    	long seconds = secondsInHour % 60;
	    	// Single digits get a leading zero; hours are not capped at 24, so the first line
	    	// always shows the total hour count.
	    	String longHours = ((hours<10) ? "0" : "") + hours;
	    	String longMinutes = ((minutes<10) ? "0" : "") + minutes;
	    	String longSeconds = ((seconds<10) ? "0" : "") + seconds;

	    	// split the hours into days and years
	        String longDays = String.valueOf(Long.valueOf(longHours) / 24);
	    	// Days, years and leftovers come from the padded hour string parsed back to a number;
	    	// for 25 hours this gives 1 day, 0 years, 1 day left within the year and 1 hour left
	    	// within the day.
	    	String longYears = String.valueOf(Long.valueOf(longDays) / 365);
	        String longYearsLeftDays = String.valueOf(Long.valueOf(longDays) - Long.valueOf(longYears) * 365);
	    	// The leftover hour count is not zero-padded, so for 25:01:01 the day line ends in
	    	// 1:01:01 after the day count.
	    	String longDaysYearsLeftHours = String.valueOf(Long.valueOf(longHours) - Long.valueOf(longDays) * 24);

	    	// The branches choose singular or plural labels: 730 days or more uses the plural
	    	// years string and 365 to 729 days the singular year string, while a leftover day
	    	// count under 2 uses the singular day string. Every year branch adds a third line with
	    	// years, days and time.
	    	if (Long.valueOf(longDays) >= 730 && Long.valueOf(longYearsLeftDays) >= 2) {
	        	resultText = longHours + ":" + longMinutes + ":" + longSeconds + "\n" +

	        	getResources().getString(R.string.or) + " " + longDays + " " + getResources().getString(R.string.days) + " " + longDaysYearsLeftHours + ":" + longMinutes + ":" + longSeconds + "\n" + 

	        	getResources().getString(R.string.or) + " " + longYears + " " + getResources().getString(R.string.years) + " " + longYearsLeftDays + " " + getResources().getString(R.string.days) + " " + longDaysYearsLeftHours + ":" + longMinutes + ":" + longSeconds;
	    	}
	    	else if (Long.valueOf(longDays) >= 730 && Long.valueOf(longYearsLeftDays) < 2) {
	        	resultText = longHours + ":" + longMinutes + ":" + longSeconds + "\n" +

	        	getResources().getString(R.string.or) + " " + longDays + " " + getResources().getString(R.string.days) + " " + longDaysYearsLeftHours + ":" + longMinutes + ":" + longSeconds + "\n" + 

	        	getResources().getString(R.string.or) + " " + longYears + " " + getResources().getString(R.string.years) + " " + longYearsLeftDays + " " + getResources().getString(R.string.day) + " " + longDaysYearsLeftHours + ":" + longMinutes + ":" + longSeconds;
	    	}
	    	else if (Long.valueOf(longDays) >= 365 && Long.valueOf(longDays) < 730 && Long.valueOf(longYearsLeftDays) >= 2) {
	        	resultText = longHours + ":" + longMinutes + ":" + longSeconds + "\n" +

	        	getResources().getString(R.string.or) + " " + longDays + " " + getResources().getString(R.string.days) + " " + longDaysYearsLeftHours + ":" + longMinutes + ":" + longSeconds + "\n" + 

	        	getResources().getString(R.string.or) + " " + longYears + " " + getResources().getString(R.string.year) + " " + longYearsLeftDays + " " + getResources().getString(R.string.days) + " " + longDaysYearsLeftHours + ":" + longMinutes + ":" + longSeconds;
	    	}
	    	else if (Long.valueOf(longDays) >= 365 && Long.valueOf(longDays) < 730 && Long.valueOf(longYearsLeftDays) < 2) {
	        	resultText = longHours + ":" + longMinutes + ":" + longSeconds + "\n" +

	        	getResources().getString(R.string.or) + " " + longDays + " " + getResources().getString(R.string.days) + " " + longDaysYearsLeftHours + ":" + longMinutes + ":" + longSeconds + "\n" + 

	        	getResources().getString(R.string.or) + " " + longYears + " " + getResources().getString(R.string.year) + " " + longYearsLeftDays + " " + getResources().getString(R.string.day) + " " + longDaysYearsLeftHours + ":" + longMinutes + ":" + longSeconds;
	    	}
	    	else if (Long.valueOf(longDays) > 1 && Long.valueOf(longDays) < 365) {
	        	// Under a year: two lines, using the plural days string from 2 days up.
	        	resultText = longHours + ":" + longMinutes + ":" + longSeconds + "\n" +

	        	getResources().getString(R.string.or) + " " + longDays + " " + getResources().getString(R.string.days) + " " + longDaysYearsLeftHours + ":" + longMinutes + ":" + longSeconds;
	    	}
	    	else if (Long.valueOf(longDays) > 0 && Long.valueOf(longDays) < 2) {
	        	// Exactly one day uses the singular day string.
	        	resultText = longHours + ":" + longMinutes + ":" + longSeconds + "\n" +

	        	getResources().getString(R.string.or) + " " + longDays + " " + getResources().getString(R.string.day) + " " + longDaysYearsLeftHours + ":" + longMinutes + ":" + longSeconds;
	    	}
	    	else {
	    		// Under 24 hours: only the hour line.
	    		resultText = longHours + ":" + longMinutes + ":" + longSeconds;
	    	}
	    	
	    	// Checked after formatting, so it replaces any time text; the downloaded-too-big check
	    	// after it has the final say.
	    	if (totalSeconds > 9000000000000000000L) {
	    		resultText = getResources().getString(R.string.too_much);
	    	}
        	if (downloadedTooBig) {
        		resultText = getResources().getString(R.string.already_downloaded_too_big);
        	}  
	    }
	    else {
	    	// No speed entered: no time is computed and downloadedTooBig keeps its previous value.
	    	resultText = getResources().getString(R.string.please_enter_speed);
		}
	}

	/**
	 * Rebuilds the three choice arrays from the current unit name fields, so it must run after
	 * updateUnitNames. With exa on, every unit up to exa is offered whatever the peta setting;
	 * peta alone stops at peta; otherwise the lists stop at tera. Each dialog reads its array when
	 * it is opened.
	 */
	public void updateChoices() {
			// offer the larger units only when they are enabled
			
			if (exaEnabled) {
		    	fileUnitChoices = new CharSequence[]
				{
					byteUnit, kilobyteUnit, megabyteUnit, gigabyteUnit, terabyteUnit, petabyteUnit, exabyteUnit
		        };
		    	alreadyDownloadedChoices = new CharSequence[]
				{
					percentUnit, byteUnit, kilobyteUnit, megabyteUnit, gigabyteUnit, terabyteUnit, petabyteUnit, exabyteUnit
		        };
				speedChoices = new CharSequence[]
	            {
					exabyteSpeedUnit, petabyteSpeedUnit, terabyteSpeedUnit, gigabyteSpeedUnit, megabyteSpeedUnit, kilobyteSpeedUnit, byteSpeedUnit,
					bitSpeedUnit, kilobitSpeedUnit, megabitSpeedUnit, gigabitSpeedUnit, terabitSpeedUnit, petabitSpeedUnit, exabitSpeedUnit
	            };
			}
			else if (petaEnabled && !exaEnabled) {
		    	fileUnitChoices = new CharSequence[]
				{
					byteUnit, kilobyteUnit, megabyteUnit, gigabyteUnit, terabyteUnit, petabyteUnit
		        };
		    	alreadyDownloadedChoices = new CharSequence[]
				{
					percentUnit, byteUnit, kilobyteUnit, megabyteUnit, gigabyteUnit, terabyteUnit, petabyteUnit
		        };
				speedChoices = new CharSequence[]
	            {
					petabyteSpeedUnit, terabyteSpeedUnit, gigabyteSpeedUnit, megabyteSpeedUnit, kilobyteSpeedUnit, byteSpeedUnit,
					bitSpeedUnit, kilobitSpeedUnit, megabitSpeedUnit, gigabitSpeedUnit, terabitSpeedUnit, petabitSpeedUnit
	            };
			}
			else {
		    	fileUnitChoices = new CharSequence[]
				{
					byteUnit, kilobyteUnit, megabyteUnit, gigabyteUnit, terabyteUnit
		        };
		    	alreadyDownloadedChoices = new CharSequence[]
				{
					percentUnit, byteUnit, kilobyteUnit, megabyteUnit, gigabyteUnit, terabyteUnit
		        };
				speedChoices = new CharSequence[]
	            {
					terabyteSpeedUnit, gigabyteSpeedUnit, megabyteSpeedUnit, kilobyteSpeedUnit, byteSpeedUnit,
					bitSpeedUnit, kilobitSpeedUnit, megabitSpeedUnit, gigabitSpeedUnit, terabitSpeedUnit
	            };
			}

	}
	
	/**
	 * Sets every label field from siUnits; when it is true the prefixed byte labels take the KiB
	 * form, otherwise the kB form. These strings are exactly the ones recalculate and the
	 * preference listener compare against.
	 */
	public void updateUnitNames() {
		byteUnit = "B";
		percentUnit = "%";
		byteSpeedUnit = "B/s";
		bitSpeedUnit = "bps";
		kilobitSpeedUnit = "kbps";		
		megabitSpeedUnit = "Mbps";
		gigabitSpeedUnit = "Gbps";
		terabitSpeedUnit = "Tbps";
		petabitSpeedUnit = "Pbps";
		exabitSpeedUnit = "Ebps";
		if (siUnits) {
			kilobyteUnit = "KiB";
			megabyteUnit = "MiB";
			gigabyteUnit = "GiB";
			terabyteUnit = "TiB";
			petabyteUnit = "PiB";
			exabyteUnit = "EiB";
			exabyteSpeedUnit = "EiB/s";
			petabyteSpeedUnit = "PiB/s";
			terabyteSpeedUnit = "TiB/s";
			gigabyteSpeedUnit = "GiB/s";
			megabyteSpeedUnit = "MiB/s";
			kilobyteSpeedUnit = "KiB/s";
		}
		else {
			kilobyteUnit = "kB";
			megabyteUnit = "MB";
			gigabyteUnit = "GB";
			terabyteUnit = "TB";
			petabyteUnit = "PB";
			exabyteUnit = "EB";
			exabyteSpeedUnit = "EB/s";
			petabyteSpeedUnit = "PB/s";
			terabyteSpeedUnit = "TB/s";
			gigabyteSpeedUnit = "GB/s";
			megabyteSpeedUnit = "MB/s";
			kilobyteSpeedUnit = "kB/s";
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: unit names must exist before updateChoices, and each view must be
        // looked up before its text or listener is set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

		// Initialize AdMob
		MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
        
        // Initialize Analytics
        tracker = ((AnalyticsApplication) getApplication()).getTracker();
        
        // Initialize the GUI
        initialized = false;
        
		// Reset value on settings change
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Kept in a field because SharedPreferences holds registered listeners only weakly. The
		// listener uses the buttons and answerView, which are looked up further down.
		defaultPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);
			
		// load settings
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When a key is unset, SI labels default to on and peta and exa to off.
		siUnits = prefs.getBoolean("pref_si_checkbox", true);
		exaEnabled = prefs.getBoolean("pref_exa_checkbox", false);
		petaEnabled = prefs.getBoolean("pref_peta_checkbox", false);
		// defaultPrefs and prefs are the same default preferences.
		keepSpeedValue = defaultPrefs.getBoolean("pref_downspeedvalue", true);
		
		// Must precede updateChoices; the saved-unit defaults below use the same two label forms.
		updateUnitNames();
	    	    
		// remember last used units
		alreadyDownloadedUnits = prefs.getString("last_used_already_downloaded", "%");
		// Saved units come back as stored text; only the defaults depend on the SI setting, so
		// that a first start shows a label in the current form.
		if (siUnits) {
			fileUnits = prefs.getString("last_used_units", "KiB");
			speedUnits = prefs.getString("last_used_speed", "KiB/s");		
		}
		else {
			fileUnits = prefs.getString("last_used_units", "kB");
			speedUnits = prefs.getString("last_used_speed", "kB/s");			
		}
		
		StartupHelper.onLaunch(this);
		
		// load AdView
		AdView adView = (AdView) findViewById(R.id.adView);
		// Requests a banner ad, marking the emulator as a test device.
		adView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
			
		// initialize input objects
        fileSizeInput = (EditText) findViewById(R.id.widgetFileSize);
        alreadyDownloadedInput = (EditText) findViewById(R.id.widgetAlreadyDownloadedSize);
        speedInput = (EditText) findViewById(R.id.widgetAverageSpeed);
	
	    // load last speed input if enabled
    	lastSpeedValue = prefs.getString("last_downspeedvalue", "");
    	// The speed text is restored before its watcher is attached, so restoring it neither saves
    	// it again nor recalculates; onResume computes the first result.
    	if (keepSpeedValue) {
	        speedInput.setText(lastSpeedValue);
    	}

	    // initialize text objects
        fileSizeLabel = (TextView) findViewById(R.id.textFileSize);
        alreadyDownloadedLabel = (TextView) findViewById(R.id.textAlreadyDownloaded);
        speedLabel = (TextView) findViewById(R.id.textAverageSpeed);
        answerView = (TextView) findViewById(R.id.textAnswer);
        
        // initialize dropdown objects
        fileUnitsButton = (Button) findViewById(R.id.btnUnits);
        alreadyDownloadedButton = (Button) findViewById(R.id.btnAlreadyDownloaded);
        speedButton = (Button) findViewById(R.id.btnSpeed);

		// Only the US and UK locales keep US number handling; any other locale switches the
		// process default to Canada, so parseNumber takes its comma-as-decimal path. locale is
		// read again after setDefault so parseNumber sees the new default.
		if (locale.equals(Locale.US) || locale.equals(Locale.UK)) {
			Locale.setDefault(Locale.US);
			// Numbers above 999,999,999,999,999 switch to exponent form; smaller ones are grouped
			// with up to three decimals.
			messageFormat = new MessageFormat("{0,choice,0#{0,number,'###,###.###'}|999999999999999<{0,number,'######.######E0'}}", Locale.US);
			locale = Locale.getDefault();
		} else {
			Locale.setDefault(Locale.CANADA);
			messageFormat = new MessageFormat("{0,choice,0#{0,number,'###,###.###'}|999999999999999<{0,number,'######.######E0'}}", Locale.CANADA_FRENCH);
			locale = Locale.getDefault();
		}
		
		// set last used units
        fileUnitsButton.setText(fileUnits);
        alreadyDownloadedButton.setText(alreadyDownloadedUnits);
        speedButton.setText(speedUnits);

        // initialize unit chooser
        updateChoices();
        
        // handle unit chooser button clicks
        fileUnitsButton.setOnClickListener(new View.OnClickListener() {
            // Lists the current file units; a pick updates the button, saves it, shows it in a
            // toast and recalculates. Cancelling the dialog also recalculates.
            public void onClick(View v) {
            	final AlertDialog.Builder builder = new AlertDialog.Builder(Calc.this);
            	builder.setTitle(getResources().getString(R.string.toast_units));
            	builder.setItems(fileUnitChoices, new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int item) {
            	       	fileUnitsButton.setText(fileUnitChoices[item]);
            	    	
            	    	// remember choice
        	    		SharedPreferences.Editor editor = prefs.edit();
        	    		editor.putString("last_used_units", String.valueOf(fileUnitChoices[item]));
        	    		// commit writes synchronously on the UI thread, so the pick is stored
        	    		// before the toast and recalculation.
        	    		editor.commit();
            	    	
            	    	// display toast and show new amount
            	        Toast.makeText(getApplicationContext(), fileUnitChoices[item], Toast.LENGTH_SHORT).show();
        		        recalculate();
        		        answerView.setText(resultText);
            	    }
                });
            	builder.setOnCancelListener(new    DialogInterface.OnCancelListener() {
            	    public void onCancel(DialogInterface dialog) {
            		        recalculate();
            		        answerView.setText(resultText);
            	    }
                });
            	builder.show();
            }
        });
        alreadyDownloadedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	final AlertDialog.Builder builder = new AlertDialog.Builder(Calc.this);
            	builder.setTitle(getResources().getString(R.string.toast_units));
            	builder.setItems(alreadyDownloadedChoices, new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int item) {
            	    	alreadyDownloadedButton.setText(alreadyDownloadedChoices[item]);
            	    	
            	    	// remember choice
        	    		SharedPreferences.Editor editor = prefs.edit();
        	    		editor.putString("last_used_already_downloaded", String.valueOf(alreadyDownloadedChoices[item]));
        	    		editor.commit();
            	    	
            	    	// display toast and show new amount
            	        Toast.makeText(getApplicationContext(), alreadyDownloadedChoices[item], Toast.LENGTH_SHORT).show();
        		        recalculate();
        		        answerView.setText(resultText);
            	    }
                });
            	builder.show();
		        // No cancel listener here; show returns at once, so this recalculates with the
		        // unit in place before any pick, and the item handler recalculates again after
		        // one.
		        recalculate();
		        answerView.setText(resultText);
            }
        });        
        speedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	final AlertDialog.Builder builder = new AlertDialog.Builder(Calc.this);
            	builder.setTitle(getResources().getString(R.string.toast_speed));
            	builder.setItems(speedChoices, new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int item) {
            	    	speedButton.setText(speedChoices[item]);
            	    	
            	    	// remember choice
        	    		SharedPreferences.Editor editor = prefs.edit();
        	    		editor.putString("last_used_speed", String.valueOf(speedChoices[item]));
        	    		editor.commit();
            	    	
            	    	// display toast and show new amount
            	        Toast.makeText(getApplicationContext(), speedChoices[item], Toast.LENGTH_SHORT).show();
        		        recalculate();
        		        answerView.setText(resultText);
            	    }
                });
            	builder.show();
		        // As with the downloaded button: refresh now with the current unit, and again
		        // after a pick.
		        recalculate();
		        answerView.setText(resultText);
            }
        });        

        // monitor TextChangeListener events
        fileSizeInput.addTextChangedListener(new TextWatcher() {
            // Only edits made while this field has focus trigger a recalculation, so text changed
            // in the field while it is unfocused does not.
            public void afterTextChanged(Editable s) {
		        // update in real time
            	if (fileSizeInput.hasFocus()) {
        			recalculate();
        	        answerView.setText(resultText);
            	}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
       });
        alreadyDownloadedInput.addTextChangedListener(new TextWatcher() {
            // Same focus rule as the file size field.
            public void afterTextChanged(Editable s) {
		        // update in real time
            	if (alreadyDownloadedInput.hasFocus()) {
			        recalculate();
			        answerView.setText(resultText);
            	}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
       });
        speedInput.addTextChangedListener(new TextWatcher() {
            // Each focused edit of the speed is saved, so the last typed value can be restored at
            // the next start when the keep-speed setting is on.
            public void afterTextChanged(Editable s) {
		        // update in real time
            	if (speedInput.hasFocus()) {
            		// save last value
        	    	SharedPreferences.Editor editor = prefs.edit();
        	    	editor.putString("last_downspeedvalue", String.valueOf(speedInput.getText()));
        	    	editor.commit();
			        recalculate();
			        answerView.setText(resultText);
            	}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
       });
    }
 
    /**
     * Inflates the menu whose settings, about and quit items are handled below; returning true
     * shows it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // True is returned for every id, so no item selection is passed on to the superclass.
	    switch(item.getItemId()) {
	    case R.id.menuSettings:
            // Sends an analytics screen hit before opening SettingsActivity; changes made there
            // reach this activity through preferenceListener.
            tracker.setScreenName("Settings screen opening");
            HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
            tracker.send(screenViewBuilder.build());
            Intent settings = new Intent(this, SettingsActivity.class);
            startActivity(settings);
	        break;
	    case R.id.menuAbout:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(getString(R.string.menu_about));
        	// The about text is a chain of string resources; the dialog can only be closed with
        	// Ok.
        	builder.setMessage(getString(R.string.about_title) + getString(R.string.about_version) + getString(R.string.about_changelog) + getString(R.string.about_102) + getString(R.string.about_101) + getString(R.string.about_100) + getString(R.string.about_099) + getString(R.string.about_098) + getString(R.string.about_097) + getString(R.string.about_096) + getString(R.string.about_095) + getString(R.string.about_094) + getString(R.string.about_093) + getString(R.string.about_092) + getString(R.string.about_091)).setCancelable(false)
        	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.cancel();
        		}
        	});
        	builder.show();
	        break;
	    case R.id.menuQuit:
	    	// Ends this activity only.
	    	finish();
	        break;
	    }
    
	    return true;

    }

	@Override
	public void onResume() {
       // Each resume sends a screen hit and recomputes the answer; this also gives the first
       // result after onCreate, which does not call recalculate itself.
       tracker.setScreenName("Main screen opening");
       HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
       tracker.send(builder.build());

       super.onResume();
       recalculate();
       answerView.setText(resultText);
	}

}
