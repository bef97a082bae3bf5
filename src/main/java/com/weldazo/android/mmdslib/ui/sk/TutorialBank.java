/*
 * Builds the button banks of a guided drawing tutorial, one bank per step, each highlighting a
 * single "peacock" button the user must press. The action chosen for the TutorialSketcher and the
 * depth level together decide which buttons a bank shows and which one is highlighted. Pressing
 * the highlighted button either hands control back to the sketcher through one of its respond
 * methods, or pushes a fresh bank one level deeper, with the same action, onto the interactive
 * view's command stack. Pressing any other button only flashes a hint. The two-argument
 * constructor starts at level 0, the main menu.
 */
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
   /**
    * The tutorial sequence this bank serves, one of the TutorialSketcher SEQ_ constants; it picks
    * both the buttons and the highlighted one, and is passed unchanged to each deeper bank.
    */
   private int         action;
   /**
    * Depth within the sequence: 0 is the main bank, and each press of a highlighted button that
    * the sketcher does not handle creates a bank one level deeper. Atom and bond sequences are
    * answered at level 1, template sequences at level 2 and beyond.
    */
   private int         level;
   /**
    * Supplies the interactive view and the sketcher on each press; the sketcher must be a
    * TutorialSketcher or the cast in hitButton fails.
    */
   protected DrawActivity owner;
   private TemplateFusion fusion = null;
   
   // CONSTRUCTORS:
   
   public TutorialBank ( DrawActivity theOwner, int theAction )
      {
      super ( theOwner, theOwner.getInteractive() );
      owner = theOwner;
      action = theAction;
      level = 0;
      // setup reads action and level, so it runs last, after both are assigned.
      setup();      
      }
   
   /**
    * Used by hitButton to open the next step, with theLevel one above the current bank's level.
    */
   public TutorialBank ( DrawActivity theOwner, int theAction, int theLevel )
      {
      super ( theOwner, theOwner.getInteractive() );
      owner = theOwner;
      action = theAction;
      level = theLevel;
      setup();      
      }
   
   /**
    * Opens the fusion step directly at level 3, where setup shows the accept, previous and next
    * geometry buttons.
    */
   public TutorialBank ( DrawActivity theOwner, int theAction, TemplateFusion theFusion )
      {
      super ( theOwner, theOwner.getInteractive() );
      owner = theOwner;
      action = theAction;
      level = 3;
      fusion = theFusion;
      setup();      
      }
   
   // PUBLIC OVERRIDES:
   
   @Override
   public void hitButton ( int cmdID )
      {
      InteractiveView iv = owner.getInteractive();
      // The cast runs before the button check, so every press, right or wrong, needs the owner's
      // sketcher to be a TutorialSketcher.
      TutorialSketcher sk = (TutorialSketcher) owner.getSketcher();
      
      // A "peacock" button has been pressed?
      if ( cmdID != getPeacockButton() )
         {
         iv.flashMessage ( "Press the green-highlighted button.", true );
         } 
      
      // the atom step, the two bond steps, then the two template steps
      else if ( action == TutorialSketcher.SEQ_ATOM_N && level == 1 )
         sk.respondAtom();
      else if ( action == TutorialSketcher.SEQ_BOND_SINGLE && level == 1 )
         sk.respondBond();
      else if ( action == TutorialSketcher.SEQ_BOND_DOUBLE && level == 1 )
         sk.respondBond();
      
      else if ( action == TutorialSketcher.SEQ_TEMPLATE_C6 && level == 2 )
         sk.respondTemplate();
      else if ( action == TutorialSketcher.SEQ_TEMPLATE_C5pi && level == 2 )
         sk.respondTemplate();
      
      else if ( action == TutorialSketcher.SEQ_TEMPLATE_C6 && level == 3 )
         sk.respondTemplateFuse();
      else if ( action == TutorialSketcher.SEQ_TEMPLATE_C5pi && level == 3 )
         sk.respondTemplateCycle();
      else if ( action == TutorialSketcher.SEQ_TEMPLATE_C5pi && level == 4 )
         sk.respondTemplateFuse();
      
      else
         {
         // No branch above matched, so this press only navigates: the same action is kept and the
         // next level's bank is pushed. For example, pressing Template at level 0 of
         // SEQ_TEMPLATE_C6 pushes level 1 with the template list, and picking the highlighted
         // template there pushes level 2 with the ring list.
         iv.pushCommandBank ( new TutorialBank ( owner, action, level + 1 ) );
         }
      }
   
   // PRIVATE METHODS:
   
   private void setup()
      {
      // Level 0 is always the main bank; deeper levels depend on the action, and an action with no
      // bank of its own leaves the bank empty.
      if ( level == 0 )
         this.populateMain();
      else if ( action == TutorialSketcher.SEQ_TEMPLATE_C6 ||
            action == TutorialSketcher.SEQ_TEMPLATE_C5pi )
         {
         // Template sequences walk through three kinds of bank: level 1 lists directory templates,
         // level 2 the small rings, and level 3 or deeper the fusion geometry buttons. Atom and
         // bond sequences use a single submenu at any level above 0.
         if ( level == 1 )
            this.populateTemplates();
         else if ( level == 2 )
            this.populateRings();
         else if ( level >= 3 )
            this.populateFusion();
         }
      else if ( action == TutorialSketcher.SEQ_BOND_SINGLE ||
            action == TutorialSketcher.SEQ_BOND_DOUBLE )
         this.populateBonds();
      else if ( action == TutorialSketcher.SEQ_ATOM_N )
         this.populateAtoms();      
      }
   
   private void populateMain()
      {
      // Caps rows at six columns, so the eighteen main buttons fill three rows.
      setMaxColumns ( 6 );

      addButton ( DrawBank.CMD_ACCEPT, R.drawable.actions_generic_accept, 
            "Save the diagram." );
      addButton ( DrawBank.CMD_REJECT, R.drawable.actions_generic_reject, 
            "Close without saving." );
      addButton ( DrawBank.CMD_UNDO, R.drawable.actions_main_undo, 
            "Undo last change." );
      addButton ( DrawBank.CMD_REDO, R.drawable.actions_main_redo, 
            "Cancel last undo." );
      addButton ( DrawBank.CMD_ZOOMFIT, R.drawable.actions_main_zoom_fit, 
            "Show whole diagram onscreen." );
      addButton ( DrawBank.CMD_EDIT, R.drawable.actions_main_edit, 
            "Edit the current atom." );
      addButton ( DrawBank.CMD_SELSIDE, R.drawable.actions_main_sel_side, 
            "Select alternate side of current atom or bond." );

      addButton ( DrawBank.CMD_SELALL, R.drawable.actions_main_sel_all, 
            "Select all atoms." );
      addButton ( DrawBank.CMD_DELETE, R.drawable.actions_main_delete, 
            "Delete selected atoms and bonds." );      
      addButton ( DrawBank.CMD_CUT, R.drawable.actions_main_cut, 
            "Copy selection to clipboard, and remove." );
      addButton ( DrawBank.CMD_COPY, R.drawable.actions_main_copy, 
            "Copy selection to clipboard." );
      addButton ( DrawBank.CMD_PASTE, R.drawable.actions_main_paste, 
            "Paste clipboard contents." );

      // Only the submenu buttons pass a trailing true, and the highlight below always falls on one
      // of them.
      addButton ( DrawBank.CMD_ATOM, R.drawable.actions_main_atom,
            "Open the Atom submenu.", true );
      addButton ( DrawBank.CMD_BOND, R.drawable.actions_main_bond,
            "Open the Bond submenu.", true );
      addButton ( DrawBank.CMD_SELECT, R.drawable.actions_main_select,
            "Open the Selection submenu.", true );
      addButton ( DrawBank.CMD_MOVE, R.drawable.actions_main_move,
            "Open the Move submenu.", true );
      addButton ( DrawBank.CMD_TEMPLATE, R.drawable.actions_main_template,
            "Open the Template submenu.", true );
      addButton ( DrawBank.CMD_INTEROP, R.drawable.actions_main_interop,
            "Open the Interoperability submenu.", true );   
      
      // An action not named below starts no peacock, so no press can match the highlighted button.
      if ( action == TutorialSketcher.SEQ_ATOM_N )
         startPeacock ( DrawBank.CMD_ATOM );
      else if ( action == TutorialSketcher.SEQ_BOND_SINGLE ||
            action == TutorialSketcher.SEQ_BOND_DOUBLE )
         startPeacock ( DrawBank.CMD_BOND );
      else if ( action == TutorialSketcher.SEQ_TEMPLATE_C6 ||
            action == TutorialSketcher.SEQ_TEMPLATE_C5pi )
         startPeacock ( DrawBank.CMD_TEMPLATE );
      }
   
   private void populateAtoms()
      {
      setMaxColumns ( 6 );

      // Element buttons use text labels rather than drawables; in the atom sequence only the
      // highlighted N leads on, to respondAtom.
      addButton ( AtomBank.CMD_ELEMENT_C, "C", "Change subject atoms to C." );
      addButton ( AtomBank.CMD_ELEMENT_N, "N", "Change subject atoms to N." );
      addButton ( AtomBank.CMD_ELEMENT_O, "O", "Change subject atoms to O." );
      addButton ( AtomBank.CMD_ELEMENT_P, "P", "Change subject atoms to P." );

      addButton ( AtomBank.CMD_ELEMENT_S, "S", "Change subject atoms to S." );
      addButton ( AtomBank.CMD_ELEMENT_H, "H", "Change subject atoms to H." );
      addButton ( AtomBank.CMD_ELEMENT_F, "F", "Change subject atoms to F." );
      addButton ( AtomBank.CMD_ELEMENT_CL, "Cl", "Change subject atoms to Cl." );
      addButton ( AtomBank.CMD_ELEMENT_BR, "Br", "Change subject atoms to Br." );
      addButton ( AtomBank.CMD_ELEMENT_I, "I", "Change subject atoms to I." );

      addButton ( AtomBank.CMD_PLUS, R.drawable.actions_atom_plus, 
            "Increase the atom charge." );
      addButton ( AtomBank.CMD_MINUS, R.drawable.actions_atom_minus, 
            "Decrease the atom charge." );

      addButton ( AtomBank.CMD_ABBREV, R.drawable.actions_atom_abbrev, 
            "Open list of common labels.", true );
      addButton ( AtomBank.CMD_SBLOCK, R.drawable.actions_atom_sblock, 
            "Open list of s-block elements.", true );  
      addButton ( AtomBank.CMD_PBLOCK, R.drawable.actions_atom_pblock, 
            "Open list of p-block elements.", true );        
      addButton ( AtomBank.CMD_DBLOCK, R.drawable.actions_atom_dblock, 
            "Open list of d-block elements.", true );   
      addButton ( AtomBank.CMD_FBLOCK, R.drawable.actions_atom_fblock, 
            "Open list of f-block elements.", true );   
      addButton ( AtomBank.CMD_NOBLE, R.drawable.actions_atom_noble, 
            "Open list of noble elements.", true );   
      
      // Highlights the N button for the atom tutorial.
      if ( action == TutorialSketcher.SEQ_ATOM_N )
         startPeacock ( AtomBank.CMD_ELEMENT_N );
      }

   private void populateBonds()
      {
      // Five columns give four rows for the twenty bond buttons.
      setMaxColumns ( 5 );

      addButton ( BondBank.CMD_ONE, R.drawable.actions_bond_one, 
            "Create or set bonds to single." );
      addButton ( BondBank.CMD_TWO, R.drawable.actions_bond_two, 
            "Create or set bonds to double." );
      addButton ( BondBank.CMD_THREE, R.drawable.actions_bond_three, 
            "Create or set bonds to triple." );
      addButton ( BondBank.CMD_FOUR, R.drawable.actions_bond_four, 
            "Create or set bonds to quadruple." );
      addButton ( BondBank.CMD_ZERO, R.drawable.actions_bond_zero, 
            "Create or set bonds to zero-order." );      
      addButton ( BondBank.CMD_INCLINED, R.drawable.actions_bond_up, 
            "Create or set bonds to inclined." );
      addButton ( BondBank.CMD_DECLINED, R.drawable.actions_bond_down, 
            "Create or set bonds to declined." );
      addButton ( BondBank.CMD_UNKNOWN, R.drawable.actions_bond_squig, 
            "Create or set bonds to unknown stereochemistry." );

      addButton ( BondBank.CMD_ADDTWO, R.drawable.actions_bond_add_two,
            "Add two new bonds to the subject atom." );
      addButton ( BondBank.CMD_INSERT, R.drawable.actions_bond_insert,
            "Insert a methylene into the subject bond." );
      
      addButton ( BondBank.CMD_LINEAR, R.drawable.actions_bond_linear, 
            "Apply linear geometry." );
      addButton ( BondBank.CMD_TRIGONAL, R.drawable.actions_bond_trigonal, 
            "Apply trigonal geometry." );
      addButton ( BondBank.CMD_TETRA1, R.drawable.actions_bond_tetra1, 
            "Apply tetrahedral geometry #1." );
      addButton ( BondBank.CMD_TETRA2, R.drawable.actions_bond_tetra2, 
            "Apply tetrahedral geometry #2." );
      addButton ( BondBank.CMD_SWITCH, R.drawable.actions_bond_switch, 
            "Cycle through likely bond geometries." );

      addButton ( BondBank.CMD_SQPLAN, R.drawable.actions_bond_sq_plan, 
            "Apply square planar geometry." );
      addButton ( BondBank.CMD_OCTA1, R.drawable.actions_bond_octa1, 
            "Apply octahedral geometry #1." );
      addButton ( BondBank.CMD_OCTA2, R.drawable.actions_bond_octa2, 
            "Apply octahedral geometry #2." );

      addButton ( BondBank.CMD_CONNECT, R.drawable.actions_bond_connect, 
            "Connect selected atoms, by proximity." );
      addButton ( BondBank.CMD_DISCONN, R.drawable.actions_bond_disconnect, 
            "Disconnect selected atoms." ); 
      
      // Single and double bond sequences share this bank and differ only in which order button is
      // highlighted; pressing either one calls the sketcher's respondBond.
      if ( action == TutorialSketcher.SEQ_BOND_SINGLE )
         startPeacock ( BondBank.CMD_ONE );
      else if ( action == TutorialSketcher.SEQ_BOND_DOUBLE )
         startPeacock ( BondBank.CMD_TWO );
      }
   
   private void populateTemplates()
      {
      // Zero marks that no template button has been seen yet; real command IDs start at 1, because
      // each is the directory index plus one.
      int firstButton = 0;
      
      // Walks every directory entry, but only template and user-template entries get a button, so
      // IDs can skip numbers. For example, templates at entries 2 and 5 get IDs 3 and 6, and 3 is
      // highlighted.
      for ( int n = 0; n < Directory.main.numEntries(); n++ )
         {
         int type = Directory.main.getType(n);
         if ( type == Directory.TYPE_TEMPLATE ||
              type == Directory.TYPE_USERTEMPLATE )
            {
            // Each icon is drawn from the entry's data sheet at this bank's icon size, and the
            // button takes the entry's title.
            Bitmap bmp = TemplateBank.drawTemplateGroup ( Directory.main.getDataSheet(n), 
               this.iconSize );
            int cmd = n + 1;
            addButton ( cmd, bmp, Directory.main.getTitle(n) );
            if ( firstButton == 0 ) firstButton = cmd;
            }
         }
      
      // Only the first template button is highlighted; with no template entries in the directory,
      // firstButton stays 0 and that is what startPeacock receives.
      startPeacock ( firstButton );
      }

   private void populateRings()
      {
      // One black-on-white policy and one effects object serve every ring icon; the point scale
      // grows with the screen's pixel density.
      RenderPolicy pol = RenderPolicy.defaultBlackOnWhite();
      pol.pointScale = 12f * GfxUtil.PIXEL_DENSITY;
      RenderEffects effects = new RenderEffects();
      
      for ( int n = 0; n < DrawContext.SMALL_RING_SIZE.length; n++ )
         {
         int rsz     = DrawContext.SMALL_RING_SIZE[n];
         boolean con = DrawContext.SMALL_RING_CONJ[n];
         Molecule m = DrawContext.composeSmallRing ( rsz, con, 0f );
         Bitmap bmp = ImageUtil.createMoleculeImage ( m, pol, effects,
               this.iconSize, this.iconSize );
         // The bank starts empty at this level, so numButtons() + 1 numbers the rings 1, 2, 3 and
         // so on, in the order of SMALL_RING_SIZE.
         int cmd    = numButtons() + 1;
         addButton ( cmd, bmp, "Attach ring to structure.", false );

         // The C6 step wants the plain six-membered ring, and the C5pi step the conjugated five-membered
         // ring.
         if ( action == TutorialSketcher.SEQ_TEMPLATE_C6 && rsz == 6 && !con )
            startPeacock ( cmd );
         else if ( action == TutorialSketcher.SEQ_TEMPLATE_C5pi && rsz == 5 && con )
            startPeacock ( cmd );
         }
      }
   
   private void populateFusion()
      {
      addButton ( FusionBank.CMD_ACCEPT, R.drawable.actions_generic_accept, 
            "Accept the template geometry." );
      addButton ( FusionBank.CMD_PREV, R.drawable.actions_template_prev, 
            "Previous template geometry." );
      addButton ( FusionBank.CMD_NEXT, R.drawable.actions_template_next, 
            "Next template geometry." );
      
      // C6 accepts the offered geometry straight away. C5pi first presses Next at level 3,
      // answered by respondTemplateCycle, and then Accept at level 4, answered by
      // respondTemplateFuse.
      if ( action == TutorialSketcher.SEQ_TEMPLATE_C6 )
         startPeacock ( FusionBank.CMD_ACCEPT );
      else if ( action == TutorialSketcher.SEQ_TEMPLATE_C5pi )
         startPeacock ( level == 3 ? FusionBank.CMD_NEXT : FusionBank.CMD_ACCEPT );
      }
   }
