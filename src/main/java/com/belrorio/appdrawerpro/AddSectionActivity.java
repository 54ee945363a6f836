package com.belrorio.appdrawerpro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.appdrawerpro.dao.SectionDAO;
import com.belrorio.appdrawerpro.model.Section;
import com.belrorio.appdrawerpro.util.Globals;

/**
 * Screen that creates a section or, when a "section" extra is passed, edits it; saves through
 * SectionDAO and then returns to ListSectionsActivity.
 */
public class AddSectionActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener {

    //Logging TAG
    public static final String TAG = "AddSectionActivity";

    //Global Variables
    boolean dataChanged = false;
    /**
     * Name and description are filled only by validate; currentColor keeps "pink" when no color is
     * picked.
     */
    private String currentName = "", currentDescription = "", currentColor = "pink";
    /**
     * mSectionId stays -1 in create mode.
     */
    private long currentIndex = 0, mSectionId = -1;


    //ui references
    private Toolbar tTopBar;
    private EditText eName, eDescription;
    private HorizontalScrollView hColors;
    private LinearLayout lColors;
    Resources res;
    private Activity activity;

    //Holds a reference to the section being edited
    private Section mSection;
    /**
     * Number of sections already listed, compared against the free limit of 3; 0 when the extra is
     * absent.
     */
    private int mListSize;
    /**
     * Index given to a newly created section; 0 when the extra is absent.
     */
    private long mListIndex;

    private SectionDAO mSectionDao;

    //boolean that indicates if a new section is going to be created or not
    boolean newService = true;


    //**********************************************************************************************
    // <editor-fold desc="onCreate | initViews | setListeners">

    @Override protected void onCreate( Bundle savedInstanceState ) {
        /**
         * initialize all the resources and variables for this activity
         * */
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_add_section );
        tTopBar = findViewById( R.id.tTopBar );
        setSupportActionBar( tTopBar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        activity = this;
        res = getResources();

        initViews();

        //read the params to populate the views
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            // A null section here keeps the screen in create mode.
            mSection = ( Section ) intent.getSerializableExtra( "section" );
            mListSize = bundle.getInt( "extra_list_size", 0 );
            mListIndex = bundle.getLong( "extra_list_index", 0);
        }

        //read the params to know if we are editing a section
        if( !(null == mSection) ) {
            //set edit title
            activity.setTitle( res.getString( R.string.edit_group ) );
            //set up the soft keyboard for the activity
            getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
            // currentIndex is kept so an update leaves the section's position unchanged.
            mSectionId = mSection.getId();
            eName.setText( mSection.getName() );
            eDescription.setText( mSection.getDescription() );
            currentColor = mSection.getColor();
            currentIndex = mSection.getIndex();
            newService = false;
        }

        //Initialize the sections DAO
        mSectionDao = new SectionDAO( this );
        // Listeners are attached after the fields are prefilled, so loading an edited section does
        // not set dataChanged.
        setListeners();
    }

    public void setListeners(){
        eName.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ){
                // Any text change sets the flag, even one that restores the original; nothing
                // resets it.
                dataChanged = true;
            }
            @Override
            public void afterTextChanged( Editable s ) {}
        });
        eDescription.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ){
                dataChanged = true;
            }
            @Override
            public void afterTextChanged( Editable s ) {}
        });
    }

    @Override protected void onDestroy() {
        /**
         * release the resources of the activity when the onDestroy is invoke
         * */
        super.onDestroy();
        releaseResources();
    }

    @Override public boolean onKeyDown( int keyCode, KeyEvent event ) {
        /**
         * call the onKeyAction method when the key pressed is the back button
         * */
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            onKeyDownAction();
            // Back is consumed so the system does not finish the activity; onKeyDownAction
            // decides.
            return true; //always eat it!
        } else return super.onKeyDown( keyCode, event );
        //<- end if
    }

    public void onKeyDownAction(){
        /**
         * action performed when the user press the back button
         * If the user created or edit a section, so we should ask
         * if he wants to leave the activity
         * */
        if( dataChanged ) {
            if (newService) showExitDialogConfirmation(res.getString( R.string.wizard_exit ) );
            else  showExitDialogConfirmation(res.getString(R.string.service_changed_exit));
        } else finish();
    }

    private void showExitDialogConfirmation( String message ) {
        /**
         * this method display a dialog to acknowledge the confirmation
         * */
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( res.getString( R.string.exit ) );
        builder.setMessage( message );

        // Yes finishes and discards the input; No only dismisses.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void initViews() {
        /**
         * initialize all the views of the activity
         * */
        eName = findViewById( R.id.eName );
        eDescription = findViewById( R.id.eDescription );
        initColorsView();
    }

    private void initColorsView(){
        /**
         * this method instance the views for each color available in the colors_array
         * resource. Each color become in a android.widget.ImageView, and each
         * ImageView is added to a android.widget.LinearLayout. This LinearLayout is
         * placed inside of a HorizontalScrollView
         * */
        hColors = findViewById( R.id.hColors );
        lColors = new LinearLayout( this );
        lColors.setOrientation( LinearLayout.HORIZONTAL );

        int rHeaderCircle = res.getDimensionPixelSize( R.dimen.header_circle_radius );
        int iPadding = res.getDimensionPixelSize( R.dimen.notification_module_padding_small );

        // A view's tag is its index in colorsArray; an entry "pink" loads drawable
        // "pink_700_square_drawable".
        final String[] colorsArray = res.getStringArray( R.array.colors_array );
        for (int i = 0; i < colorsArray.length; i++) {
            ImageView iView = new ImageView( this );
            iView.setTag( i );
            iView.setImageResource( res.getIdentifier( colorsArray[i] + "_700_square_drawable", "drawable", getPackageName() ) );
            iView.setLayoutParams( new ViewGroup.LayoutParams( rHeaderCircle, rHeaderCircle ) );
            iView.setPadding( iPadding, iPadding, iPadding, iPadding );

            iView.setOnClickListener( new View.OnClickListener() {
                @Override public void onClick( View v ) {
                    int position = ( int )v.getTag();
                    currentColor = colorsArray[position];
                    Globals.showToastMessage(currentColor, activity);
                    dataChanged = true;
                }
            });
            lColors.addView(iView);
        }
        hColors.addView( lColors );
    }

    //</editor-fold desc="onCreate | initViews | setListeners">
    //**********************************************************************************************
    // <editor-fold desc="OptionsMenu">
    @Override public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu( menu );
        getMenuInflater().inflate( R.menu.menu_add_section, menu );
        return true;
    }

    @Override public boolean onOptionsItemSelected( MenuItem item ) {
        // Handle item selection
        switch ( item.getItemId() ) {
            // The toolbar Up arrow behaves like the back key.
            case android.R.id.home:
                onKeyDownAction();
                break;
            case R.id.saveSection:
                // When editing, the user chooses update or new; either path falls into default,
                // which only breaks.
                if( !( null == mSection ) ) {
                    showConfirmation(Globals.getStringFromResources(R.string.save, activity));
                } else addSection(newService);
            default:
                break;
        }
        return false;
    }
    //</editor-fold desc="OptionsMenu">
    //**********************************************************************************************
    // <editor-fold desc="addSection | validate">
    private boolean validate( boolean addOperation ) {
        // Cleared first so a failed validation leaves no values from an earlier attempt.
        currentName = "";
        currentDescription = "";
        //get the fields values
        Editable name = eName.getText(), description = eDescription.getText();
        if( TextUtils.isEmpty( name ) ) {
            Toast.makeText( this, R.string.empty_fields_message, Toast.LENGTH_LONG).show();
            return false;
            //<- end if
        }
        // Section names are checked across all sections, with no scope. When adding, any match
        // rejects. When editing, only the section's own id passes, so an unchanged name can be
        // saved.
        long idSection = mSectionDao.sectionExists(name.toString());
        if ((addOperation && !(idSection == -1)) || (!addOperation && !(idSection == -1) && !(idSection == mSectionId) )) {
            Toast.makeText( this, "\"" + name.toString() + "\" " + res.getString( R.string.group_already_exists ), Toast.LENGTH_LONG).show();
            return false;
            //<- end if
        }
        //fields validated, so add the content to the field
        currentName = name.toString();
        currentDescription = description.toString();
        return true;
    }

    private void addSection( boolean newService ) {
        try {
            // The free limit is checked before validation: a non-premium user with 3 or more
            // listed sections gets the premium screen and nothing is saved.
            if (!Globals.isPremiumUser(activity) && mListSize >= 3 ) {
                startPremiumActivity();
                return; //continue only if the user is allowed to add more sections
            }
            //validate the fields and get the results in the instance
            if( !validate( newService ) ) return;
            Section cSection = mSectionDao.createSection(currentName, currentDescription, currentColor, mListIndex, "");
            //continue only if has passed the validations
            Bundle bundle = new Bundle();
            // FLAG_ACTIVITY_CLEAR_TOP reuses a running ListSectionsActivity and clears the
            // activities above it.
            bundle.putLong( "extra_key_new_section", cSection.getId() );
            Globals.startGenericActivity( activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListSectionsActivity.class );
            //finish the activity
            finish();
        }  catch ( Exception e ) {
            // Failures are only printed; the screen stays open.
            e.printStackTrace();
        }
    }

    private void updateSection() {
        try {
            //validate the fields and get the results in the instance
            if (!validate(newService)) return;
            // Argument order differs from createSection: the section id comes before the empty
            // string.
            mSectionDao.updateSection(currentName, currentDescription, currentColor, currentIndex, mSectionId, "");
            //continue only if has passed the validations
            Bundle bundle = new Bundle();
            bundle.putLong("extra_key_new_section", mSectionId);
            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListSectionsActivity.class);
            //finish the activity
            finish();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
    //</editor-fold desc="addSection | validate">
    //**********************************************************************************************
    // <editor-fold desc="startPremiumActivity">
    public void startPremiumActivity(){
        Bundle bundle = new Bundle();
        bundle.putString( "PREMIUM_TITLE", res.getString( R.string.unlimited_services ) );
        bundle.putString( "PREMIUM_MESSAGE", res.getString( R.string.unlimited_groups_detail ) );
        Globals.startGenericActivity( activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class );
    }
    //</editor-fold desc="startPremiumActivity">
    //**********************************************************************************************
    // <editor-fold desc="showConfirmation | releaseResources | onClick">
    public void showConfirmation( String message ){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle( message );
        // Item order fixes "which": 0 updates, 1 saves a new section.
        builder.setItems( new CharSequence[]{
                Globals.getStringFromResources( R.string.update, activity ),
                Globals.getStringFromResources( R.string.add_new_group, activity ) },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        switch (which) {
                            case 0:
                                //update the section
                                updateSection();
                                break;
                            // Case 1 falls through to default, which only breaks.
                            case 1:
                                //add a new section
                                addSection(true);
                            default:
                                break;
                        }
                    }
                });
        builder.show();
    }

    @Override public void releaseResources() {
        mSectionDao.close();
    }

    @Override public void onClick( View v ) {

    }
    //</editor-fold desc="showConfirmation | releaseResources | onClick">
    //**********************************************************************************************
}
