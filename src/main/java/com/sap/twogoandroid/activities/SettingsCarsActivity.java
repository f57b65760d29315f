/*
 * Shows the user's own cars in a list and, on a tap, either opens that car for editing or, when
 * launched for choosing, returns the tapped car to the caller. handleNewIntent reads the intent
 * extras both on creation and on each new intent. It also rebuilds the button bar and action bar,
 * and opens the car options screen at once if there is no default user car and no temporary car.
 * The list is rebuilt from the shared content provider's model after every resume and whenever the
 * model is stored. CarAdapter draws each car into a row layout.
 */
package com.sap.twogoandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.view.ScalingImageView;
import com.sap.twogoandroid.view.TextView;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoButtonBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsCarsActivity extends TwoGoBaseActivity {
    public static final String EXTRA_STARTED_FOR_CAR_CHOOSING = "startedForCarChoosing";
    public static final String EXTRA_TEMPORARY_CAR = "temporaryCar";
    public static final String EXTRA_RESULT_CAR = "resultCar";
    public static final int CREATED_FOR_CAR_CHOOSING = 1;

    private ListView mCarListView;
    private boolean mStartedForCarChoosing = false;
    /**
     * A car handed in by the caller through EXTRA_TEMPORARY_CAR; it is added to the list but is
     * not taken from the model.
     */
    private ModelCar mTemporaryCar = null;
    private TwoGoActionBar mActionBar;
    private ContentProvider mCP;
    private TwoGoButtonBar mButtonBar;
    /**
     * The action bar icon slot that initActionBar uses for the add-car button.
     */
    public static final TwoGoActionBar.Icon ADD = TwoGoActionBar.Icon.Icon3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_cars);
        // This must be set before handleNewIntent runs, because that method calls
        // getDefaultUserCar on it.
        mCP = AppGlobal._contentProvider;

        mCarListView = (ListView) findViewById(R.id.lv_car_list);
        Intent intent = getIntent();
        handleNewIntent(intent);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    private void handleNewIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_STARTED_FOR_CAR_CHOOSING)) {
            mStartedForCarChoosing = intent.getBooleanExtra(EXTRA_STARTED_FOR_CAR_CHOOSING, false);
        } else {
            // The flag is reset when the extra is missing, so a later intent without it does not
            // keep the choosing mode of an earlier one.
            mStartedForCarChoosing = false;
        }

        if (intent.hasExtra(EXTRA_TEMPORARY_CAR)) {
            mTemporaryCar = (ModelCar) intent.getSerializableExtra(EXTRA_TEMPORARY_CAR);
        } else {
            mTemporaryCar = null;
        }
        this.mButtonBar = createButtonBar();
        initActionBar();

        // without any car, go straight to creating one
        if (mCP.getDefaultUserCar() == null && mTemporaryCar == null) {
            Intent newIntent = ActivityHelper.createIntent(mThis, SettingsCarOptionsActivity.class);
            newIntent.putExtra("closeOnSave", true);
            startActivity(newIntent);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The list is rebuilt on every resume, so cars added or edited in the options screen
        // appear when the user comes back.
        setupCarList();
    }

    @Override
    protected void onModelStored() {
        setupCarList();
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter drops the list view's reference to this inner-class adapter, which
        // holds the activity.
        mCarListView.setAdapter(null);
        super.onDestroy();
    }

    private void setupCarList() {
        Model model = mCP.getModel();

        List<ModelCar> cars = model.cars;
        final List<ModelCar> userCars = new ArrayList<ModelCar>();
        // Only cars with isOwnCar set are listed; other cars in the model are skipped.
        for (ModelCar car : cars) {
            if (car.isOwnCar) {
                userCars.add(car);
            }
        }

        // The temporary car is appended after sorting, so it is always last: with two own cars it
        // sits at position 2.
        Collections.sort(userCars);
        if (mTemporaryCar != null) {
            userCars.add(mTemporaryCar);
        }

        // The text view id is only passed to the superclass; getView is overridden and inflates
        // row_car itself.
        final ArrayAdapter<ModelCar> adapter = new CarAdapter(mThis, R.id.tv_item_car_description,
                userCars);
        mCarListView.setAdapter(adapter);
        mCarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes userCars, the same list the adapter draws, so the tapped row
                // and the returned or edited car match.
                if (mStartedForCarChoosing) {
                    // The result reuses this activity's own launching intent as data, with the
                    // chosen car added under EXTRA_RESULT_CAR.
                    setResult(RESULT_OK,
                            getIntent().putExtra(EXTRA_RESULT_CAR, (Serializable) userCars.get(position)));
                    ActivityHelper.finish(SettingsCarsActivity.this.mThis);
                } else {
                    Intent intent = ActivityHelper.createIntent(mThis, SettingsCarOptionsActivity.class);
                    intent.putExtra("closeOnSave", true);
                    // Editing identifies the car by its id; adding a car, by contrast, starts the
                    // same screen with no id.
                    intent.putExtra("userCarId", userCars.get(position).id);
                    startActivity(intent);
                }
            }
        });
    }

    private void initActionBar() {
        mActionBar = createActionBar();

        mActionBar.setGroupLeftListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left group acts as a back button and simply closes this screen.
                ActivityHelper.finish(mThis);
            }  
        });
        mActionBar.setGroupLeft(getString(R.string.settings_cars));
        mActionBar.setGroupCenter(null);
        mActionBar.setIcon(ADD, R.string.icon_add, getString(R.string.icon_description_add_car),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = ActivityHelper.createIntent(mThis, SettingsCarOptionsActivity.class);
                        intent.putExtra("closeOnSave", true);
                        startActivity(intent);
                    }
                });
    }

    private class CarAdapter extends ArrayAdapter<ModelCar> {
        List<ModelCar> cars;

        public CarAdapter(Context context, int textViewResourceId,
                List<ModelCar> objects) {
            super(context, textViewResourceId, objects);
            // The adapter keeps its own reference to the list so getView reads exactly the list
            // passed in.
            cars = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused, and a new one is inflated only when none is offered.
            if (view == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                view = vi.inflate(R.layout.row_car, parent, false);
            }

            ModelCar car = cars.get(position);

            // For a null entry, the row is returned without any binding.
            if (car != null) {
                ScalingImageView sIvCar = (ScalingImageView) view.findViewById(R.id.car_img);
                TextView tvDescription = (TextView) view.findViewById(R.id.tv_item_car_description);
                TextView tvLicensePlate = (TextView) view.findViewById(R.id.tv_item_car_license_plate);
                TextView tvFreeSeats = (TextView) view.findViewById(R.id.tv_item_car_free_seats);
                TextView tvDefaultCar = (TextView) view.findViewById(R.id.tv_item_car_type);

                if (tvDescription != null) {
                    tvDescription.setText(car.description);
                }

                if (tvLicensePlate != null) {
                    tvLicensePlate.setText(car.licensePlate);
                }

                if (tvFreeSeats != null) {

                    // The free-seat count is inserted into a localized format string.
                    tvFreeSeats.setText(String.format(SettingsCarsActivity.this.getResources()
                            .getString(R.string.user_info_car_free_seats), car.freeSeats));
                }

                // The configured maximum image dimension, in pixels, is passed as the requested
                // width for the car image.
                int reqWidth = getResources().getDimensionPixelSize(R.dimen.imageMaxDimension);
                Drawable carImage = mCP.getCarImage(mThis, car, reqWidth, null);
                // When no image is returned, the image view's current drawable is left unchanged.
                if (carImage != null) {
                    sIvCar.setImageDrawable(carImage);
                }

                if (tvDefaultCar != null) {
                    // Default wins over temporary: a car marked both default and temporary shows
                    // the default label, and a car marked neither shows the plain car label.
                    tvDefaultCar.setText(car.defaultCar ? R.string.pref_car_default_car
                            : car.isTemporary ? R.string.pref_car_temporary_car
                                    : R.string.pref_car_car);
                }
            }
            return view;
        }
    }
}
