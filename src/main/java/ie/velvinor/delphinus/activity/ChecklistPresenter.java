/*
 * Builds and drives a vessel checklist screen for an IChecklistView that must also be an Activity
 * and a Context. doOnCreate has to run first: it looks up the widgets, caches string resources and
 * wires the next, save-and-continue and skip controls, all of which animate the pager, show the
 * confirmation and prepare the trip start. loadChecklists then fetches a VesselChecklist in a
 * background task and either inflates one group per category with a toggle per item, or flips to
 * the message page (child 1) with a matching next-button label. Toggle listeners write checked
 * state straight into the fetched domain objects, so save-and-continue hands the view that same,
 * already updated checklist. detach drops listeners and the view, and every task callback checks
 * the view for null so late results do nothing.
 */
package ie.velvinor.delphinus.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Category;
import ie.velvinor.delphinus.domain.CustomChecklistItem;
import ie.velvinor.delphinus.domain.Item;
import ie.velvinor.delphinus.domain.VesselChecklist;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;

import jalmeria.R;

public class ChecklistPresenter
{
	public static final int EDIT_CHECKLIST = 10999;

	private IChecklistView checklistView;
	private LayoutInflater inflater;
	/**
	 * Every toggle built for the current checklist, kept so their listeners can be removed before
	 * a rebuild or in detach.
	 */
	private List<ToggleButton> toggleButtons;
	private TextView checklistWarning;
	/**
	 * The warning view's original text, captured in doOnCreate before any error overwrites it, so
	 * it can be restored on a 404 or an empty checklist.
	 */
	private String checklistMessage;
	private String checklistUnavailableMessage;
	private String saveAndContinueBtnLabel;
	private String nextBtnLabel;
	private String skipBtnLabel;
	private LinearLayout checklistListContainer;
	private ProgressBar checklistProgressBar;
	private Button saveAndContinueBtn;
	private Button nextButton;
	private TextView vesselNameTV;
	private ViewFlipper checklistFlipper;
	/**
	 * First toggle created by the latest build, whether for a standard or a custom item; stays
	 * null when the build produced no rows, and is handed to showChecklistHelp.
	 */
	private ToggleButton firstToggle;
	private View checklistBtnContainer;
	/**
	 * Set only when executeAction builds a list and cleared only by reset, so hasChecklists
	 * reflects the last successful build.
	 */
	private VesselChecklist vesselChecklist;
	private String vesselLabel;
	private TextView skip;
    private String jalmeRiaBlue;
	private View skipView;

	/**
	 * The view is later cast to Activity and Context for every lookup, so it must be both.
	 */
	public ChecklistPresenter(IChecklistView checklistView)
	{
		this.checklistView = checklistView;
	}

	/**
	 * Must be called after the view's layout is set and before loadChecklists or reset, which use
	 * these fields without null checks.
	 */
	public void doOnCreate()
	{
		checklistFlipper = (ViewFlipper)((Activity)checklistView).findViewById(R.id.checklistFlipper);
		nextButton = (Button)((Activity)checklistView).findViewById(R.id.nextBtn);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				checklistView.animatePagerPanel(true);
				checklistView.showConfirmation();
				checklistView.prepareToStartTrip();
			}
		});

		saveAndContinueBtn = (Button)((Activity)checklistView).findViewById(R.id.saveAndContinueBtn);
		saveAndContinueBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Passes the checklist whose items and custom items have been updated by the
				// toggles; this is null if no list was built since the last reset.
				checklistView.populateChecklist(vesselChecklist);
				checklistView.animatePagerPanel(true);
				checklistView.showConfirmation();
				checklistView.prepareToStartTrip();
			}
		});

		skip = (TextView)((Activity)checklistView).findViewById(R.id.skip);
		skip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				checklistView.animatePagerPanel(true);
				checklistView.showConfirmation();
				checklistView.prepareToStartTrip();
			}
		});

		checklistWarning = (TextView)((Activity)checklistView).findViewById(R.id.checklistWarning);
        jalmeRiaBlue = ((Activity)checklistView).getString(R.string.jalmeRiaBlue);
        // Read before anything sets the warning text, so this is the layout's default message.
        checklistMessage = checklistWarning.getText().toString();
		// The vessel name view is found inside the flipper's parent rather than through the
		// activity.
		vesselNameTV = (TextView)((View)checklistFlipper.getParent()).findViewById(R.id.vesselName);
		checklistProgressBar = (ProgressBar)((Activity)checklistView).findViewById(R.id.checklistProgressBar);
		vesselLabel = ((Activity)checklistView).getString(R.string.vesselLabel);
		checklistListContainer = (LinearLayout)((Activity)checklistView).findViewById(R.id.checklistListContainer);
		checklistBtnContainer = ((Activity)checklistView).findViewById(R.id.checklistBtnContainer);
		checklistUnavailableMessage = ((Activity)checklistView).getString(R.string.noChecklistAvailableMessage);
		saveAndContinueBtnLabel = ((Activity)checklistView).getString(R.string.saveAndContinueBtnLabel);
		nextBtnLabel = ((Activity)checklistView).getString(R.string.nextBtnLabel);
		skipBtnLabel = ((Activity)checklistView).getString(R.string.skipBtnLabel);
		inflater = LayoutInflater.from((Context)checklistView);
	}

	/**
	 * Shows the vessel title immediately, then runs the fetch with the progress bar; doCall runs
	 * the service request and the command's methods receive either the result or an error.
	 */
	public void loadChecklists(String vesselId, String vesselName)
	{
		vesselNameTV.setText(vesselLabel + " " + vesselName);

		new DelphinusRoboAsyncTask<VesselChecklist>((Context)checklistView, new PostActionCommand<VesselChecklist>()
		{
			@Override
			public void onError(String message)
			{
				// After detach the view is null, so a result arriving late does nothing.
				if (checklistView == null)
				{
					return;
				}
				showMessageAndSkip();

				checklistFlipper.setDisplayedChild(1);
			}

			// Hides skip, shows the unavailable message and relabels the next button as skip;
			// callers flip to page 1 themselves.
			private void showMessageAndSkip()
			{
				((Activity)checklistView).findViewById(R.id.skip).setVisibility(View.GONE);
				checklistWarning.setText(checklistUnavailableMessage);
				nextButton.setText(skipBtnLabel);
		}

			@Override
			public void onError(HttpStatus statusCode, String responseBody)
			{
				if (checklistView == null)
				{
					return;
				}
				// A 404 is treated like an empty checklist (default message, normal next label);
				// any other status, including null, shows the unavailable message.
				if ((statusCode != null) && (statusCode.value() == 404))
				{
                    checklistWarning.setText(checklistMessage);
					nextButton.setText(nextBtnLabel);
					checklistFlipper.setDisplayedChild(1);
				}
				else
				{
					showMessageAndSkip();

					checklistFlipper.setDisplayedChild(1);
				}
			}

			@Override
			public void executeAction(VesselChecklist checklist)
			{
				if (checklistView == null)
				{
					return;
				}
				// Child 0 is the list page; an earlier error may have left page 1 showing.
				if (checklistFlipper.getDisplayedChild() != 0)
				{
					checklistFlipper.setDisplayedChild(0);
				}

				// Builds the list when categories exist and are non-empty, or when showOnDevice is
				// set; for example an empty category list with showOnDevice true shows an empty
				// list with its buttons, while null categories fall to the else branch.
				if ((checklist != null) && (checklist.getCategories() != null) && ((!checklist.getCategories().isEmpty()) || checklist.isShowOnDevice()))
				{
					// Old toggles are unhooked first so they can no longer write into the previous
					// checklist's items.
					if (toggleButtons != null)
					{
						for (int i = 0; i < toggleButtons.size(); i++)
						{
							toggleButtons.get(i).setOnCheckedChangeListener(null);
						}

						toggleButtons.clear();
					}

					checklistListContainer.removeAllViews();

                    skip.setVisibility(View.VISIBLE);

					toggleButtons = new ArrayList<>();

					// Stored so getSkipView and showChecklistHelp can reach the skip control.
					skipView = ((Activity)checklistView).findViewById(R.id.skip);
					skipView.setVisibility(View.VISIBLE);

					vesselChecklist = checklist;

					nextButton.setText(saveAndContinueBtnLabel);

					firstToggle = null;

					final List<Category> checklists = checklist.getCategories();
					// Custom item names keyed by category id.
					final Map<String, List<String>> customItems = vesselChecklist.getCustomItems();

					int i;
					int j;

					for (i = 0; i < checklists.size(); i++)
					{
						final Category checklist1 = checklists.get(i);

						// Null when this category has no custom items.
						final List<String> customCategoryItems = customItems.get(checklist1.get_id());

						final LinearLayout checklistGroup = (LinearLayout)inflater.inflate(R.layout.checklist_group, null);
						((TextView)checklistGroup.findViewById(R.id.checklistName)).setText(checklist1.name());
						final List<Item> checkListItems = checklist1.getItems();
						for (j = 0; j < checkListItems.size(); j++)
						{
							final Item checkListItem = checkListItems.get(j);
							final RelativeLayout checklistGroupItem = (RelativeLayout)inflater.inflate(R.layout.checklist_group_item, null);
							((TextView)checklistGroupItem.findViewById(R.id.checklistItemName)).setText(checkListItem.name());
							ToggleButton toggle = (ToggleButton)checklistGroupItem.findViewById(R.id.checklistItemToggle);
							if (firstToggle == null)
							{
								firstToggle = toggle;
							}
							toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
							{
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
								{
									checkListItem.setChecked(isChecked);
								}
							});
							toggleButtons.add(toggle);
							// The last standard row loses its divider only if no custom rows
							// follow; with 3 items and no custom names row 3 has none, while with
							// 2 custom names all 3 keep it and the last custom row loses it.
							if ((j == checkListItems.size() - 1) && ((customCategoryItems == null) || (customCategoryItems.isEmpty())))
							{
								checklistGroupItem.findViewById(R.id.checklistItemDivider).setVisibility(View.GONE);
							}
							checklistGroup.addView(checklistGroupItem);
						}

						if ((customCategoryItems != null) && (!customCategoryItems.isEmpty()))
						{
							for (j = 0; j < customCategoryItems.size(); j++)
							{
								final String customCategoryItem = customCategoryItems.get(j);
								// Each custom name becomes a CustomChecklistItem stored in the
								// checklist's map under the category id, creating the map and list
								// on first use, so the toggle below has an object to record its
								// state in.
								final CustomChecklistItem customChecklistItem = new CustomChecklistItem();
								customChecklistItem.setName(customCategoryItem);

								if (checklist.getCustomChecklistItemsMap() == null)
								{
									checklist.setCustomChecklistItemsMap(new HashMap<String, List<CustomChecklistItem>>());
								}

								if (checklist.getCustomChecklistItemsMap().get(checklist1.get_id()) == null)
								{
									checklist.getCustomChecklistItemsMap().put(checklist1.get_id(), new ArrayList<CustomChecklistItem>());
								}

								checklist.getCustomChecklistItemsMap().get(checklist1.get_id()).add(customChecklistItem);

								RelativeLayout checklistGroupItem = (RelativeLayout)inflater.inflate(R.layout.checklist_group_item, null);
								((TextView)checklistGroupItem.findViewById(R.id.checklistItemName)).setText(customCategoryItem);
								ToggleButton toggle = (ToggleButton)checklistGroupItem.findViewById(R.id.checklistItemToggle);
								if (firstToggle == null)
								{
									firstToggle = toggle;
								}
								toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
								{
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
									{
										customChecklistItem.setChecked(isChecked);
									}
								});

								toggleButtons.add(toggle);
								if (j == customCategoryItems.size() - 1)
								{
									checklistGroupItem.findViewById(R.id.checklistItemDivider).setVisibility(View.GONE);
								}

								checklistGroup.addView(checklistGroupItem);
							}
						}

						checklistListContainer.addView(checklistGroup);
					}

					checklistListContainer.setVisibility(View.VISIBLE);
					checklistBtnContainer.setVisibility(View.VISIBLE);

					// Waits for the rebuilt list to be laid out so showChecklistHelp gets measured
					// views, then removes itself so the help runs once per build.
					final ViewTreeObserver listTreeObserver = checklistListContainer.getViewTreeObserver();
					listTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@Override
						public void onGlobalLayout()
						{
							if (checklistView != null)
							{
								checklistView.showChecklistHelp(firstToggle, skipView);
							}

							// removeOnGlobalLayoutListener is only available from API 16
							if (Build.VERSION.SDK_INT < 16)
							{
								listTreeObserver.removeGlobalOnLayoutListener(this);
							}
							else
							{
								listTreeObserver.removeOnGlobalLayoutListener(this);
							}
						}
					});
				}
				else
				{
					((Activity)checklistView).findViewById(R.id.skip).setVisibility(View.GONE);
					checklistWarning.setText(checklistMessage);
					nextButton.setText(nextBtnLabel);
					checklistFlipper.setDisplayedChild(1);
				}
			}
		}, checklistProgressBar)
		{
			@Override
			public VesselChecklist doCall()
			{
				// Runs off the UI thread, querying by vessel id and the signed-in user's id.
				return serviceClient.getCheckLists(vesselId, DelphinusApplication.getSignedInUser().getUserId());
			}
		}.execute();
	}

	public boolean hasChecklists()
	{
		return vesselChecklist != null;
	}

	public ToggleButton getFirstToggle()
	{
		return firstToggle;
	}

	/**
	 * Returns to an empty, hidden list on page 0; the toggles are dropped with their views rather
	 * than unhooked one by one.
	 */
	public void reset()
	{
		if (toggleButtons != null)
		{
			toggleButtons.clear();
		}
		checklistListContainer.setVisibility(View.GONE);
		checklistBtnContainer.setVisibility(View.GONE);
		checklistFlipper.setDisplayedChild(0);
		checklistListContainer.removeAllViews();
		vesselChecklist = null;
	}

	public View getSkipView()
	{
		return skipView;
	}

	/**
	 * Unhooks every listener and the view; afterwards the task callbacks and the layout listener
	 * skip their work.
	 */
	public void detach()
	{
		if (toggleButtons != null)
		{
			for (int i = 0; i < toggleButtons.size(); i++)
			{
				final ToggleButton toggleButton = toggleButtons.get(i);
				toggleButton.setOnCheckedChangeListener(null);
			}

			toggleButtons.clear();
		}

		if (nextButton != null)
		{
			nextButton.setOnClickListener(null);
		}

		if (saveAndContinueBtn != null)
		{
			saveAndContinueBtn.setOnClickListener(null);
		}

		if (skip != null)
		{
			skip.setOnClickListener(null);
		}

		checklistView = null;
	}
}
