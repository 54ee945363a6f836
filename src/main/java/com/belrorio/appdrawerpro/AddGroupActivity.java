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

import com.belrorio.appdrawerpro.dao.GroupDAO;
import com.belrorio.appdrawerpro.model.Group;
import com.belrorio.appdrawerpro.model.Section;
import com.belrorio.appdrawerpro.util.Globals;

/**
 * Screen that creates a group or, when a "group" extra is passed, edits it; saves through GroupDAO
 * and then returns to ListGroupsActivity.
 */
public class AddGroupActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener {

    //Logging TAG
    public static final String TAG = "AddGroupActivity";

    //Global Variables
    boolean dataChanged = false;
    /**
     * Name and description are filled only by validate; currentColor keeps "pink" when no color is
     * picked.
     */
    private String currentName = "", currentDescription = "", currentColor = "pink";
    /**
     * -1 marks "no id"; mGroupId stays -1 in create mode, and mSectionId stays -1 when no section
     * extra is passed.
     */
    private long currentIndex = 0, mGroupId = -1, mSectionId = -1;


    //ui references
    private Toolbar tTopBar;
    private EditText eName, eDescription;
    private HorizontalScrollView hColors;
    private LinearLayout lColors;
    Resources res;
    private Activity activity;

    //Holds a reference to the group being edited
    private Group mGroup;
    private Section mSection;
    /**
     * Number of groups already listed, compared against the free limit of 6 in addGroup; 0 when
     * the extra is absent.
     */
    private int mListSize;
    /**
     * Index given to a newly created group; 0 when the extra is absent.
     */
    private long mListIndex;
    private String mSectionName = "", mSectionColor = "pink";

    private GroupDAO mGroupDao;

    //boolean that indicates if a new group is going to be created or not
    boolean newService = true;


    //**********************************************************************************************
    // <editor-fold desc="onCreate | initViews | setListeners">

    @Override protected void onCreate( Bundle savedInstanceState ) {
        /**
         * initialize all the resources and variables for this activity
         * */
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_add_group );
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
            // A null group here keeps the screen in create mode.
            mGroup = ( Group ) intent.getSerializableExtra( "group" );
            mSection = ( Section ) intent.getSerializableExtra( "extra_key_selected_section" );
            // Defaults let create mode work without section extras: id -1, name "", color "pink".
            mSectionId = bundle.getLong("extra_key_selected_section_id", -1);
            mSectionName = bundle.getString("extra_key_selected_section_name", "");
            mSectionColor = bundle.getString("extra_key_selected_section_color", "pink");
            mListSize = bundle.getInt( "extra_list_size", 0 );
            mListIndex = bundle.getLong( "extra_list_index", 0);
        }

        //read the params to know if we are editing a group
        if( !(null == mGroup) ) {
            //set edit title
            activity.setTitle( res.getString( R.string.edit_group ) );
            //set up the soft keyboard for the activity
            getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
            // Edited values are loaded into the fields and state; currentIndex is kept so an
            // update leaves the group's position unchanged.
            mGroupId = mGroup.getId();
            eName.setText( mGroup.getName() );
            eDescription.setText( mGroup.getDescription() );
            currentColor = mGroup.getColor();
            currentIndex = mGroup.getIndex();
            newService = false;
        }

        //Initialize the groups DAO
        mGroupDao = new GroupDAO( this );
        // Listeners are attached only after the fields are prefilled, so loading an edited group
        // does not set dataChanged; attaching them earlier would make an untouched edit ask for
        // confirmation on back.
        setListeners();
    }

    public void setListeners(){
        eName.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ){
                // Any text change sets the flag, even one that restores the original text; nothing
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
        // Closes the DAO opened in onCreate.
        releaseResources();
    }

    @Override public boolean onKeyDown( int keyCode, KeyEvent event ) {
        /**
         * call the onKeyAction method when the key pressed is the back button
         * */
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            onKeyDownAction();
            // Back is consumed so the system does not finish the activity; onKeyDownAction decides
            // whether to ask first.
            return true; //always eat it!
        } else return super.onKeyDown( keyCode, event );
        //<- end if
    }

    public void onKeyDownAction(){
        /**
         * action performed when the user press the back button
         * If the user created or edit a group, so we should ask
         * if he wants to leave the activity
         * */
        if( dataChanged ) {
            // Only the prompt text differs between create and edit mode.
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

        // Yes finishes and discards the input; No only dismisses and keeps the screen open.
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

        // Each view's tag is its index in colorsArray, so the click handler maps back to the color
        // name; an entry "pink" loads drawable "pink_700_square_drawable", and getIdentifier
        // yields 0 when no such drawable exists.
        final String[] colorsArray = res.getStringArray( R.array.colors_array );
        for (int i = 0; i < colorsArray.length; i++) {
            ImageView iView = new ImageView( this );
            iView.setTag( i );
            iView.setImageResource( res.getIdentifier( colorsArray[i] + "_700_square_drawable", "drawable", getPackageName() ) );
            // Each swatch is a square of rHeaderCircle by rHeaderCircle pixels.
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
        getMenuInflater().inflate( R.menu.menu_add_group, menu );
        return true;
    }

    @Override public boolean onOptionsItemSelected( MenuItem item ) {
        // Handle item selection
        switch ( item.getItemId() ) {
            // The toolbar Up arrow behaves like the back key.
            case android.R.id.home:
                onKeyDownAction();
                break;
            case R.id.saveGroup:
                // When editing, the user chooses between updating and saving a new group; in
                // create mode it saves directly. Either path falls into default, which only
                // breaks.
                if( !( null == mGroup ) ) {
                    showConfirmation(Globals.getStringFromResources(R.string.save, activity));
                } else addGroup(newService);
            default:
                break;
        }
        return false;
    }
    //</editor-fold desc="OptionsMenu">
    //**********************************************************************************************
    // <editor-fold desc="addGroup | validate">
    private boolean validate( boolean addOperation ) {
        // Cleared first so a failed validation leaves no values from an earlier attempt.
        currentName = "";
        currentDescription = "";
        //get the fields values
        Editable name = eName.getText(), description = eDescription.getText();
        // Only the name is required; the description may be empty.
        if( TextUtils.isEmpty( name ) ) {
            Toast.makeText( this, R.string.empty_fields_message, Toast.LENGTH_LONG).show();
            return false;
            //<- end if
        }
        // groupExists gives a matching id or -1, checked within mSectionId only. When adding, any
        // match rejects. When editing, a match is allowed only if it is this group, so saving an
        // unchanged name passes: editing group 5 "Work", a result of 5 passes and 8 is rejected.
        long idGroup = mGroupDao.groupExists(name.toString(), mSectionId);
        if ((addOperation && !(idGroup == -1)) || (!addOperation && !(idGroup == -1) && !(idGroup == mGroupId) )) {
            Toast.makeText( this, "\"" + name.toString() + "\" " + res.getString( R.string.group_already_exists ), Toast.LENGTH_LONG).show();
            return false;
            //<- end if
        }
        //fields validated, so add the content to the field
        currentName = name.toString();
        currentDescription = description.toString();
        return true;
    }

    private void addGroup( boolean newService ) {
        try {
            // The free limit is checked before validation: a non-premium user with 6 or more
            // listed groups gets the premium screen and nothing is saved.
            if (!Globals.isPremiumUser(activity) && mListSize >= 6 ) {
                startPremiumActivity();
                return; //continue only if the user is allowed to add more groups
            }
            //validate the fields and get the results in the instance
            if( !validate( newService ) ) return;
            // A new group takes mListIndex, not the index of the group being edited.
            Group cGroup = mGroupDao.createGroup(currentName, currentDescription, currentColor, mListIndex, "", mSectionId);
            //continue only if has passed the validations
            Bundle bundle = new Bundle();
            // The new id is passed under "extra_key_new_group"; FLAG_ACTIVITY_CLEAR_TOP reuses a
            // running ListGroupsActivity and clears the activities above it.
            bundle.putLong( "extra_key_new_group", cGroup.getId() );
            Globals.startGenericActivity( activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListGroupsActivity.class );
            //finish the activity
            finish();
        }  catch ( Exception e ) {
            // Failures are only printed; the screen stays open with no message.
            e.printStackTrace();
        }
    }

    private void updateGroup() {
        try {
            //validate the fields and get the results in the instance
            if (!validate(newService)) return;
            // The update keeps the edited group's id and currentIndex, and validate runs with the
            // edit rule.
            mGroupDao.updateGroup(currentName, currentDescription, currentColor, currentIndex, "", mGroupId, mSectionId);
            //continue only if has passed the validations
            Bundle bundle = new Bundle();
            bundle.putLong("extra_key_new_group", mGroupId);
            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListGroupsActivity.class);
            //finish the activity
            finish();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
    //</editor-fold desc="addGroup | validate">
    //**********************************************************************************************
    // <editor-fold desc="startPremiumActivity">
    public void startPremiumActivity(){
        Bundle bundle = new Bundle();
        // The premium screen reads its title and message from these keys.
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
        // Item order fixes "which": 0 updates, 1 saves a new group.
        builder.setItems( new CharSequence[]{
                Globals.getStringFromResources( R.string.update, activity ),
                Globals.getStringFromResources( R.string.add_new_group, activity ) },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        switch (which) {
                            case 0:
                                //update the group
                                updateGroup();
                                break;
                            // Case 1 falls through to default, which only breaks.
                            case 1:
                                //add a new group
                                addGroup(true);
                            default:
                                break;
                        }
                    }
                });
        builder.show();
    }

    @Override public void releaseResources() {
        mGroupDao.close();
    }

    @Override public void onClick( View v ) {

    }
    //</editor-fold desc="showConfirmation | releaseResources | onClick">
    //**********************************************************************************************
}
