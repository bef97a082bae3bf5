package com.weldazo.android.mmdslib.ui.sk;

import android.graphics.Bitmap;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.ds.Directory;
import com.weldazo.android.mmdslib.gfx.ImageUtil;
import com.weldazo.android.mmdslib.gfx.RenderEffects;
import com.weldazo.android.mmdslib.gfx.RenderPolicy;
import com.weldazo.android.mmdslib.mol.Molecule;
import com.weldazo.android.mmdslib.mol.TemplateFusion;
import com.weldazo.android.mmdslib.ui.ButtonBank;
import com.weldazo.android.mmdslib.ui.InteractiveView;
import com.weldazo.android.mmdslib.util.GfxUtil;

/**
 *  Provides a sequence of button banks that guide the user through the process
 *  of building a molecule.
 *  
 *  @see ButtonBank
 *  @see TutorialSketcher
 */
public class TutorialBank extends ButtonBank
   {
   private int         action;
   private int         level;
   protected DrawActivity owner;
   /**
    * Stored by the fusion constructor but never read within this class; null for the other
    * constructors.
    */
   private TemplateFusion fusion = null;
   
   // CONSTRUCTORS:
   
   public TutorialBank ( DrawActivity theOwner, int theAction )
      {
      super ( theOwner, theOwner.getInteractive() );
      owner = theOwner;
      action = theAction;
      level = 0;
      setup();      
      }
   
   public TutorialBank ( DrawActivity theOwner, int theAction, int theLevel )
      {
      super ( theOwner, theOwner.getInteractive() );
      owner = theOwner;
      action = theAction;
      level = theLevel;
      setup();      
      }
   
   public TutorialBank ( DrawActivity theOwner, int theAction, TemplateFusion theFusion )
      {
      super ( theOwner, theOwner.getInteractive() );
      owner = theOwner;
      action = theAction;
      // Fusion banks always start at level 3, where setup picks populateFusion and hitButton maps
      // to respondTemplateFuse or respondTemplateCycle.
      level = 3;
      fusion = theFusion;
      setup();      
      }
   
   // PUBLIC OVERRIDES:
   
   @Override
   public void hitButton ( int cmdID )
      {
      // Non-peacock presses never change state: they only flash a hint, so the user must follow
      // the highlighted button.
      InteractiveView iv = owner.getInteractive();
      TutorialSketcher sk = (TutorialSketcher) owner.getSketcher();
      
      // A "peacock" button has been pressed?
      if ( cmdID != getPeacockButton() )
         {
         iv.flashMessage ( "Press the green-highlighted button.", true );
         } 
      
      // action 5: atom; actions 3 and 4: bonds; actions 1 and 2: templates
      else if ( action == 5 && level == 1 )
         sk.respondAtom();
      else if ( action == 3 && level == 1 )
         sk.respondBond();
      else if ( action == 4 && level == 1 )
         sk.respondBond();
      
      else if ( action == 1 && level == 2 )
         sk.respondTemplate();
      else if ( action == 2 && level == 2 )
         sk.respondTemplate();
      
      else if ( action == 1 && level == 3 )
         sk.respondTemplateFuse();
      else if ( action == 2 && level == 3 )
         sk.respondTemplateCycle();
      else if ( action == 2 && level == 4 )
         sk.respondTemplateFuse();
      
      else
         {
         // Any other pressed peacock button opens the next level of the same action, so each press
         // walks one step deeper; the chain ends only when a branch above hands control back to
         // the sketcher.
         iv.pushCommandBank ( new TutorialBank ( owner, action, level + 1 ) );
         }
      }
   
   // PRIVATE METHODS:
   
   private void setup()
      {
      // Level 0 is always the main bank; deeper levels depend on the action, and an action outside
      // 1 to 5 leaves the bank empty.
      if ( level == 0 )
         this.populateMain();
      else if ( action == 1 ||
            action == 2 )
         {
         if ( level == 1 )
            this.populateTemplates();
         else if ( level == 2 )
            this.populateRings();
         else if ( level >= 3 )
            this.populateFusion();
         }
      else if ( action == 3 ||
            action == 4 )
         this.populateBonds();
      else if ( action == 5 )
         this.populateAtoms();      
      }
   
   /**
    * Button IDs here are command codes, not positions, so the listing order only sets layout; the
    * peacock targets below must match these IDs.
    */
   private void populateMain()
      {
      setMaxColumns ( 6 );

      addButton ( 1, R.drawable.actions_generic_accept, 
            "Save the diagram." );
      addButton ( 2, R.drawable.actions_generic_reject, 
            "Close without saving." );
      addButton ( 5, R.drawable.actions_main_undo, 
            "Undo last change." );
      addButton ( 6, R.drawable.actions_main_redo, 
            "Cancel last undo." );
      addButton ( 7, R.drawable.actions_main_zoom_fit, 
            "Show whole diagram onscreen." );
      addButton ( 11, R.drawable.actions_main_edit, 
            "Edit the current atom." );
      addButton ( 12, R.drawable.actions_main_sel_side, 
            "Select alternate side of current atom or bond." );

      addButton ( 3, R.drawable.actions_main_sel_all, 
            "Select all atoms." );
      addButton ( 4, R.drawable.actions_main_delete, 
            "Delete selected atoms and bonds." );      
      addButton ( 8, R.drawable.actions_main_cut, 
            "Copy selection to clipboard, and remove." );
      addButton ( 9, R.drawable.actions_main_copy, 
            "Copy selection to clipboard." );
      addButton ( 10, R.drawable.actions_main_paste, 
            "Paste clipboard contents." );

      addButton ( 13, R.drawable.actions_main_atom,
            "Open the Atom submenu.", true );
      addButton ( 14, R.drawable.actions_main_bond,
            "Open the Bond submenu.", true );
      addButton ( 15, R.drawable.actions_main_select,
            "Open the Selection submenu.", true );
      addButton ( 16, R.drawable.actions_main_move,
            "Open the Move submenu.", true );
      addButton ( 17, R.drawable.actions_main_template,
            "Open the Template submenu.", true );
      addButton ( 18, R.drawable.actions_main_interop,
            "Open the Interoperability submenu.", true );   
      
      // An action outside 1 to 5 starts no peacock, so no press can match the highlighted button.
      if ( action == 5 )
         startPeacock ( 13 );
      else if ( action == 3 ||
            action == 4 )
         startPeacock ( 14 );
      else if ( action == 1 ||
            action == 2 )
         startPeacock ( 17 );
      }
   
   private void populateAtoms()
      {
      setMaxColumns ( 6 );

      addButton ( 3, "C", "Change subject atoms to C." );
      addButton ( 4, "N", "Change subject atoms to N." );
      addButton ( 5, "O", "Change subject atoms to O." );
      addButton ( 6, "P", "Change subject atoms to P." );

      addButton ( 7, "S", "Change subject atoms to S." );
      addButton ( 12, "H", "Change subject atoms to H." );
      addButton ( 8, "F", "Change subject atoms to F." );
      addButton ( 9, "Cl", "Change subject atoms to Cl." );
      addButton ( 10, "Br", "Change subject atoms to Br." );
      addButton ( 11, "I", "Change subject atoms to I." );

      addButton ( 1, R.drawable.actions_atom_plus, 
            "Increase the atom charge." );
      addButton ( 2, R.drawable.actions_atom_minus, 
            "Decrease the atom charge." );

      addButton ( 13, R.drawable.actions_atom_abbrev, 
            "Open list of common labels.", true );
      addButton ( 14, R.drawable.actions_atom_sblock, 
            "Open list of s-block elements.", true );  
      addButton ( 15, R.drawable.actions_atom_pblock, 
            "Open list of p-block elements.", true );        
      addButton ( 16, R.drawable.actions_atom_dblock, 
            "Open list of d-block elements.", true );   
      addButton ( 17, R.drawable.actions_atom_fblock, 
            "Open list of f-block elements.", true );   
      addButton ( 18, R.drawable.actions_atom_noble, 
            "Open list of noble elements.", true );   
      
      // Highlights the N button, ID 4, for the atom tutorial.
      if ( action == 5 )
         startPeacock ( 4 );
      }

   private void populateBonds()
      {
      setMaxColumns ( 5 );

      addButton ( 2, R.drawable.actions_bond_one, 
            "Create or set bonds to single." );
      addButton ( 3, R.drawable.actions_bond_two, 
            "Create or set bonds to double." );
      addButton ( 4, R.drawable.actions_bond_three, 
            "Create or set bonds to triple." );
      addButton ( 5, R.drawable.actions_bond_four, 
            "Create or set bonds to quadruple." );
      addButton ( 1, R.drawable.actions_bond_zero, 
            "Create or set bonds to zero-order." );      
      addButton ( 6, R.drawable.actions_bond_up, 
            "Create or set bonds to inclined." );
      addButton ( 7, R.drawable.actions_bond_down, 
            "Create or set bonds to declined." );
      addButton ( 8, R.drawable.actions_bond_squig, 
            "Create or set bonds to unknown stereochemistry." );

      addButton ( 19, R.drawable.actions_bond_add_two,
            "Add two new bonds to the subject atom." );
      addButton ( 20, R.drawable.actions_bond_insert,
            "Insert a methylene into the subject bond." );
      
      addButton ( 9, R.drawable.actions_bond_linear, 
            "Apply linear geometry." );
      addButton ( 10, R.drawable.actions_bond_trigonal, 
            "Apply trigonal geometry." );
      addButton ( 11, R.drawable.actions_bond_tetra1, 
            "Apply tetrahedral geometry #1." );
      addButton ( 12, R.drawable.actions_bond_tetra2, 
            "Apply tetrahedral geometry #2." );
      addButton ( 18, R.drawable.actions_bond_switch, 
            "Cycle through likely bond geometries." );

      addButton ( 13, R.drawable.actions_bond_sq_plan, 
            "Apply square planar geometry." );
      addButton ( 14, R.drawable.actions_bond_octa1, 
            "Apply octahedral geometry #1." );
      addButton ( 15, R.drawable.actions_bond_octa2, 
            "Apply octahedral geometry #2." );

      addButton ( 16, R.drawable.actions_bond_connect, 
            "Connect selected atoms, by proximity." );
      addButton ( 17, R.drawable.actions_bond_disconnect, 
            "Disconnect selected atoms." ); 
      
      // Action 3 targets single bonds, ID 2, and action 4 double bonds, ID 3.
      if ( action == 3 )
         startPeacock ( 2 );
      else if ( action == 4 )
         startPeacock ( 3 );
      }
   
   /**
    * Only directory entries of type 3 or 4 get buttons, so IDs have gaps.
    */
   private void populateTemplates()
      {
      int firstButton = 0;
      
      for ( int n = 0; n < Directory.main.numEntries(); n++ )
         {
         int type = Directory.main.getType(n);
         if ( type == 3 ||
              type == 4 )
            {
            Bitmap bmp = TemplateBank.drawTemplateGroup ( Directory.main.getDataSheet(n), 
               this.iconSize );
            // IDs are offset by one so that 0 stays free as the "nothing found yet" mark in
            // firstButton; entry 0 becomes ID 1.
            int cmd = n + 1;
            addButton ( cmd, bmp, Directory.main.getTitle(n) );
            if ( firstButton == 0 ) firstButton = cmd;
            }
         }
      
      // If no entry qualifies, firstButton stays 0 and the peacock is started on an ID no button
      // has.
      startPeacock ( firstButton );
      }

   private void populateRings()
      {
      RenderPolicy pol = RenderPolicy.defaultBlackOnWhite();
      // Ring icons are drawn at a point scale of 12 times the pixel density so they stay readable
      // at icon size.
      pol.pointScale = 12f * GfxUtil.PIXEL_DENSITY;
      RenderEffects effects = new RenderEffects();
      
      for ( int n = 0; n < DrawContext.SMALL_RING_SIZE.length; n++ )
         {
         int rsz     = DrawContext.SMALL_RING_SIZE[n];
         boolean con = DrawContext.SMALL_RING_CONJ[n];
         Molecule m = DrawContext.composeSmallRing ( rsz, con, 0f );
         Bitmap bmp = ImageUtil.createMoleculeImage ( m, pol, effects,
               this.iconSize, this.iconSize );
         // IDs follow insertion order: the third ring added gets ID 3, because numButtons() counts
         // the buttons already added.
         int cmd    = numButtons() + 1;
         addButton ( cmd, bmp, "Attach ring to structure.", false );

         // Action 1 wants the plain six-membered ring, and action 2 the conjugated five-membered
         // ring.
         if ( action == 1 && rsz == 6 && !con )
            startPeacock ( cmd );
         else if ( action == 2 && rsz == 5 && con )
            startPeacock ( cmd );
         }
      }
   
   private void populateFusion()
      {
      addButton ( 1, R.drawable.actions_generic_accept, 
            "Accept the template geometry." );
      addButton ( 2, R.drawable.actions_template_prev, 
            "Previous template geometry." );
      addButton ( 3, R.drawable.actions_template_next, 
            "Next template geometry." );
      
      if ( action == 1 )
         startPeacock ( 1 );
      else if ( action == 2 )
         startPeacock ( level == 3 ? 3 : 1 );
      }
   }
