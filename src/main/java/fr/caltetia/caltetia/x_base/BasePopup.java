package fr.caltetia.caltetia.x_base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 *   Classe de base pour les popups.
 */
public abstract class BasePopup
{
    /**
     *   Alignement horizontal du popup par rapport au composant ancre :
     *     AlignLeft : Côté gauche bord à bord
     *     AlignRight : Côté droit bord à bord
     *     Center : milieu au milieu
     *     ToLeftOf : A gauche de l'ancre, bords à bords
     *     ToRightOf : A droite de l'ancre, bord à bord
     */
    protected enum HorizontalAlignment { AlignLeft, AlignRight, Center, ToLeftOf, ToRightOf };

    /**
     *   Alignement vertical du popup par rapport au composant ancre :
     *     AlignTop : bord haut bord à bord
     *     AlignBottom : bord bas bord à bord
     *     Center : milieu au milieu
     *     Above : Au dessus, bords à bords
     *     Below : En dessous, bord à bord
     */
    protected enum VerticalAlignment { AlignTop, AlignBottom, Center, Above, Below };

    /* Componants qui seront instanciés dans linkUI */
    protected ViewHolder views;

    protected PopupWindow popupWindow;  //  La fenêtre popup

    private View anchor;  // composant d'ancrage
    private int popupXOff;  // offset en x par rapport à l'ancre
    private int popupYOff; // offset en y par rapport à l'ancre
    private int resultCode = Activity.RESULT_CANCELED;  //  Code retourné au onResultListener
    private Intent resultData;  //  Données retournées au onResultListener
    private Intent arguments;  //  Données passées à l'ouverture de la popup
    private OnResultListener onResultListener;  //  Listener appelé à la fermeture de la popup

    /**
     *   Constructeur d'un popup ancré dans une vue. Le layout du popup est défini dans la classe héritée.
     *   @param anchor La vue d'ancrage de la popup
     *   @param horizontalAlignment Place du popup vis à vis du composant d'accroche : à gauche, à droite,
     *   à cheval, à l'intérieur, à l'extérieur
     *   @param verticalAlignment Place du popup vis à vis du composant d'accroche : au dessus, en dessous,
     *   à cheval, à l'intérieur, à l'extérieur
     *   @param inputData Données optionnelles passé au popup, par exemple les détails de la saisie à
     *   modifier (en cas de modification)
     *   @param onResultListener (optionnel) listener appelé lorsque le popup se ferme
     */
    public BasePopup(View anchor, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment, Intent inputData, OnResultListener onResultListener)
    {
		this.anchor = anchor;
        this.arguments = inputData;
        this.onResultListener = onResultListener;

        //  Charger le contenu du popup
		LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
		// getLayoutResId() runs inside the superclass constructor, before the subclass's own
		// fields are initialised, so it must return a constant and not read subclass state.
		View layout = inflater.inflate(getLayoutResId(), (ViewGroup)anchor.getParent(), false);
		// The popup is measured before it is shown so its size can be used in the offsets below.
		// The anchor must already be laid out, otherwise its width and height are 0.
		layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        switch (horizontalAlignment) {
            case AlignLeft : popupXOff = 0; break;
            case AlignRight : popupXOff = anchor.getWidth() - layout.getMeasuredWidth(); break;
            case Center : popupXOff = (anchor.getWidth() - layout.getMeasuredWidth()) / 2; break;
            case ToLeftOf : popupXOff = -layout.getMeasuredWidth(); break;
            case ToRightOf : popupXOff = anchor.getWidth(); break;
        }

        switch (verticalAlignment) {
            // showAsDropDown places the popup under the anchor's bottom-left corner, so Below and
            // AlignLeft need no offset. Every other case moves the popup from there. For example,
            // with an anchor of 100x40 and a popup of 60x30, Center gives x = 20 and y = -35, and
            // Above gives y = -70.
            case AlignTop : popupYOff = -anchor.getHeight(); break;
            case AlignBottom : popupYOff = -layout.getMeasuredHeight(); break;
            case Center : popupYOff = -(anchor.getHeight() + layout.getMeasuredHeight()) / 2; break;
            case Above : popupYOff = -(anchor.getHeight() + layout.getMeasuredHeight()); break;
            case Below : popupYOff = 0; break;
        }

        //  Initialiser le popup
        popupWindow = new PopupWindow(layout,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        // A background drawable lets a touch outside the popup dismiss it on some Android
        // releases.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 0 turns off the show and hide animations.
        popupWindow.setAnimationStyle(0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss()
            {
                // This runs on every dismissal: dismiss(), a touch outside, or back. If
                // setResult() was never called, it reports RESULT_CANCELED with null data.
                if (BasePopup.this.onResultListener != null)
                    BasePopup.this.onResultListener.onResult(resultCode, resultData);
            }
        });
    }

    /**
     *   Crée et ancre le popup par rapport à la vue passée dans le constructeur.
     */
    public BasePopup(View anchor, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment)
    {
        // With no listener, dismissal reports nothing.
        this(anchor, horizontalAlignment, verticalAlignment, null, null);
    }

    /**
     *   Crée et ancre le popup par rapport à la vue passée dans le constructeur.
     */
    public BasePopup(View anchor, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment, Intent inputData)
    {
        this(anchor, horizontalAlignment, verticalAlignment, inputData, null);
    }

    /**
     *   Affiche le popup.
     */
    public void show()
    {
        // The popup is shown before linkUI(), so views stays null until show() is called. The
        // hooks run in this order so that init, setData and setActions can use views.
        popupWindow.showAsDropDown(anchor, popupXOff, popupYOff);

        linkUI();

        init();

        setData();

        setActions();
    }

    /**
     *   Instancier les composants UI. Appelée par show().
     */
    protected void linkUI()
    {
        // The holder is rebuilt on each show().
        views = new ViewHolder(popupWindow.getContentView());
    }

    /**
     *   Appelée par show(), juste après linkUI(), afin
     *   d'instancier d'autres composants autonomes (listener...)
     */
    protected void init()
    {
    }

    /**
     *   Charge les données. Appelé par show().
     *   A redéfinir dans les fils s'il y a des données à charger.
     */
    protected void setData()
    {
    }

    /**
     *   Initialise les event-handlers. Appelé par show().
     *   A redéfinir dans les fils pour intercepter les événements UI.
     */
    protected void setActions()
    {
    }


    /**
     *   Retourne le contexte d'exécution
     */
    protected Context getContext()
    {
        return popupWindow.getContentView().getContext();
    }

    /**
     *   Retourner les données passé au popup
     */
    protected Intent getArguments() { return arguments; }

    /**
     *   Définir les données à retourner au onResultListener
     */
    protected void setResult(int resultCode, Intent data) {
        // Call this before dismiss(), because the listener reads these values when the popup
        // closes.
        this.resultCode = resultCode;
        resultData = data;
    }

    /**
     *   A redéfinir dans le fils pour retourner l'id de la
     *   de la ressource du layout.
     *   Ceci est requis par le constructeur.
     * @return id du layout
     */
    protected abstract int getLayoutResId();

    /**
     *   A appeler (dans un handler d'evenement) pour fermer le popup.
     */
    protected void dismiss()
    {
        popupWindow.dismiss();
    }
}
