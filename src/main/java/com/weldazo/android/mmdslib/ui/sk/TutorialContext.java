/*
 * Builds the pop-up context banks for the tutorial steps that change an atom's element through the
 * context menu. Level 0 shows the main context buttons with the Atom button highlighted, and
 * pressing it opens a level 1 bank of element buttons at the same finger position. Pressing the
 * highlighted N or O there hands control to the sketcher's respondAtom. Any other press just
 * flashes a hint, and button IDs are numbered from 1 in the order added.
 */
package com.weldazo.android.mmdslib.ui.sk;

import com.weldazo.android.mmdslib.R;
import com.weldazo.android.mmdslib.ui.ButtonBank;
import com.weldazo.android.mmdslib.ui.InteractiveView;

/**
 * Provides a context button bank that steers the user through the tutorial
 * steps for changing atom types.
 * 
 * @see ButtonBank
 * @see TutorialSketcher
 */
public class TutorialContext extends ButtonBank
   {    
   /**
    * One of the SEQ_CONTEXT_ constants; only SEQ_CONTEXT_N and SEQ_CONTEXT_O set a highlight, and
    * the value is carried unchanged into the next level.
    */
   private int         action;
   /**
    * 0 for the main context bank, 1 for the element bank; setup leaves any higher level empty.
    */
   private int         level;
   protected DrawActivity owner;
   
   // CONSTRUCTORS:
   
   public TutorialContext ( DrawActivity  theOwner, int theAction )
      {
      super ( theOwner, theOwner.getInteractive() );
      owner = theOwner;
      action = theAction;
      level = 0;
      setup();      
      }
   
   /**
    * Used by hitButton, with theLevel one above the pressing bank's level.
    */
   public TutorialContext ( DrawActivity  theOwner, int theAction, int theLevel )
      {
      super ( theOwner, theOwner.getInteractive() );
      owner = theOwner;
      action = theAction;
      level = theLevel;
      setup();      
      }
   
   // PUBLIC OVERRIDES:
   
   @Override
   public void hitButton ( int cmdID )
      {
      InteractiveView iv = owner.getInteractive();
      // The cast runs before the button check, so any press needs the owner's sketcher to be a
      // TutorialSketcher.
      TutorialSketcher sk = (TutorialSketcher) owner.getSketcher();
      
      // A "peacock" button has been pressed?
      if ( cmdID != getPeacockButton() )
         {
         iv.flashMessage ( "Press the green-highlighted button.", true );
         }

      else if ( action == TutorialSketcher.SEQ_CONTEXT_N && level == 1 )
         sk.respondAtom();
      else if ( action == TutorialSketcher.SEQ_CONTEXT_O && level == 1 )
         sk.respondAtom();
      else
         {
         // Reached by pressing the highlighted Atom button at level 0. The new bank keeps the
         // action, is set to kick-start and takes this bank's finger coordinates before it is
         // shown as a context bank.
         TutorialContext nextBank = new TutorialContext ( owner, action, level + 1 );
         nextBank.setKickStart(true);
         nextBank.setFingerPos(this.getFingerX(), this.getFingerY());
         iv.showContextBank ( nextBank );
         }
      }
   
   // PRIVATE METHODS:
   
   private void setup()
      {
      if ( level == 0 )
         this.populateMain();
      else if ( level == 1 )
         this.populateAtom();
      }
   
   private void populateMain()
      {
      // IDs are assigned by post-increment, so the first button gets 1, the second 2, and so on.
      int n = 1;

      addButton ( n++, R.drawable.actions_main_atom,
            "Open the Atom submenu." );
      // Highlights ID 1, the Atom button just added, for both atom-changing sequences.
      if ( action == TutorialSketcher.SEQ_CONTEXT_N ||
           action == TutorialSketcher.SEQ_CONTEXT_O )
         startPeacock ( 1 );
      
      addButton ( n++, R.drawable.actions_main_bond,
            "Open the Bond submenu." );
      addButton ( n++, R.drawable.actions_main_select,
            "Open the Select submenu." );
      addButton ( n++, R.drawable.actions_main_move,
            "Open the Move submenu." );
      addButton ( n++, R.drawable.actions_context_small_rings,
            "Open Small Rings submenu." );

      addButton ( n++, R.drawable.actions_main_edit,
            "Edit the current atom." );
      addButton ( n++, R.drawable.actions_main_undo,
            "Undo last change." );      
      addButton ( n++, R.drawable.actions_main_delete,
            "Delete selected atoms and bonds." );      
      addButton ( n++, R.drawable.actions_main_cut, 
            "Copy selection to clipboard, and remove." );
      addButton ( n++, R.drawable.actions_main_copy, 
            "Copy selection to clipboard." );

      addButton ( n++, R.drawable.actions_atom_plus, 
            "Increase the atom charge." );
      addButton ( n++, R.drawable.actions_atom_minus, 
            "Decrease the atom charge." );
      addButton ( n++, R.drawable.actions_bond_zero, 
            "Create or set bonds to zero-order." );
      addButton ( n++, R.drawable.actions_bond_one, 
            "Create or set bonds to single." );
      addButton ( n++, R.drawable.actions_bond_two, 
            "Create or set bonds to double." );
      addButton ( n++, R.drawable.actions_bond_three, 
            "Create or set bonds to triple." );   
      addButton ( n++, R.drawable.actions_bond_four, 
            "Create or set bonds to quadruple." ); 
      addButton ( n++, R.drawable.actions_bond_up, 
            "Create or set bonds to inclined." );
      addButton ( n++, R.drawable.actions_bond_down, 
            "Create or set bonds to declined." );
      addButton ( n++, R.drawable.actions_bond_squig, 
            "Create or set bonds to unknown stereochemistry." );
      }
   
   private void populateAtom()
      {
      int n = 1;
      addButton ( n++, "C", "Change subject atoms to C" );
      addButton ( n++, "N", "Change subject atoms to N." );
      // n was already advanced past N's ID, so n - 1 is that ID: C is 1, N is 2 and n is then 3;
      // likewise O gets 3.
      if ( action == TutorialSketcher.SEQ_CONTEXT_N )
         startPeacock ( n - 1 );
      addButton ( n++, "O", "Change subject atoms to O." );
      if ( action == TutorialSketcher.SEQ_CONTEXT_O )
         startPeacock ( n - 1 );
      addButton ( n++, "P", "Change subject atoms to P." );
      addButton ( n++, "S", "Change subject atoms to S." );
      addButton ( n++, "H", "Change subject atoms to H." );
      addButton ( n++, "F", "Change subject atoms to F." );
      addButton ( n++, "Cl", "Change subject atoms to Cl." );
      addButton ( n++, "Br", "Change subject atoms to Br." );
      addButton ( n++, "I", "Change subject atoms to I." );
      addButton ( n++, R.drawable.actions_atom_abbrev, 
            "Open list of common labels." );
      addButton ( n++, R.drawable.actions_atom_sblock, 
            "Open list of s-block elements." );
      addButton ( n++, R.drawable.actions_atom_pblock, 
            "Open list of p-block elements." );    
      addButton ( n++, R.drawable.actions_atom_dblock, 
            "Open list of d-block elements." );
      addButton ( n++, R.drawable.actions_atom_fblock, 
            "Open list of f-block elements." );
      addButton ( n++, R.drawable.actions_atom_noble, 
            "Open list of noble elements." );
      }
   }
