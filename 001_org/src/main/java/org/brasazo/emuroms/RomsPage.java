/*
 * Lists the ROM files saved for one emulator type and lets the user launch or delete them.
 * onCreate loads preferences, and initList scans the type's folder on a background thread into a
 * list of icon/name/path maps. It then hands that list to the UI thread, which builds the adapter
 * and the empty-list footer and attaches the click listeners. A tap launches the ROM by trying
 * each promoted emulator for the type in turn, and a long press offers play or delete. The
 * listeners read data, typeid and the footer views, which are attached only after the scan has
 * filled them in.
 */
package org.brasazo.emuroms;

import static org.brasazo.emuroms.C.EMULATOR_CLASS_NAMES;
import static org.brasazo.emuroms.C.EMULATOR_PACKAGE_NAMES;
import static org.brasazo.emuroms.C.MIME_TYPE;
import static org.brasazo.emuroms.C.PROMOTE_EMULATOR;
import static org.brasazo.emuroms.C.PROMOTE_EMULATORS;
import static org.brasazo.emuroms.C.ROM_PATH;
import static org.brasazo.emuroms.C.ROM_TYPE;
import static org.brasazo.emuroms.C.TYPE_ICON_IDS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class RomsPage extends Activity {
    
    /**
     * Rows of the list. In each map, "icon" holds a drawable id as text, "name" holds the shown
     * label and "path" holds the file given to the emulator. The scan thread builds it, and
     * afterwards only deleteGame on the UI thread changes it.
     */
    private ArrayList<HashMap<String, String>> data;
    private SimpleAdapter adapter;
    /**
     * Footer inflated in initList, shown only while data is empty, together with its message view
     * below.
     */
    private View no_more;
    private View no_more_msg;
    private SharedPreferences sp;
    /**
     * Index of the ROM type from the intent's "type" extra, defaulting to 0. It indexes every
     * per-type table in C.
     */
    private int typeid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_roms);

        // Must be set before initList, because the scan thread reads the folder path from these
        // preferences.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        
        initTopViews();
        initList();
        initFooterView();
    }
    
    private void initTopViews() {
        ImageView top_icon = (ImageView)findViewById(R.id.top_icon);
        TextView top_title = (TextView)findViewById(R.id.top_title);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
        
        // Keeps the screen on unless the "keep_awake" preference is false; a missing preference
        // counts as true.
        top_title.setKeepScreenOn(sp.getBoolean("keep_awake", true));
        top_title.setTypeface(tf);
        top_icon.setImageResource(R.drawable.roms);
        top_title.setText(R.string.my_roms);
    }
    
    private final OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The footer is added as not selectable, so the clicked position always indexes a data
            // row.
            String path = data.get(position).get("path");
            playGame(path);
        }
    };
    
    /**
     * Tries each emulator in PROMOTE_EMULATORS[typeid] in order, using an explicit component and
     * the type's MIME type, and returns as soon as one starts. ActivityNotFoundException counts as
     * a failure (emulator not installed), while any other exception is skipped without counting.
     * Example: with two emulators, if the first is missing and the second throws some other
     * exception, failures is 1 of 2, so the load-failed toast shows instead of the install dialog.
     * An empty emulator list gives 0 == 0 and goes to the install dialog.
     */
    private void playGame(String path) {
        int[] emu_ids = PROMOTE_EMULATORS[typeid];
        int failures = 0;
        final Uri rompath = Uri.fromFile(new File(path));
        for (int emu_id : emu_ids) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(EMULATOR_PACKAGE_NAMES[emu_id],
                    EMULATOR_CLASS_NAMES[emu_id]
            );
            intent.setDataAndType(rompath, MIME_TYPE[typeid]);
            try {
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                failures++;
            } catch (Exception e) {
            }
        }
        
        // Install is offered only when no listed emulator was found at all.
        if (failures == emu_ids.length) {
            alertToInstallEmulator();
        } else {
            Toast.makeText(this, R.string.load_rom_failed, Toast.LENGTH_LONG).show();
        }
    }
    
    private void alertToInstallEmulator() {
        // On OK, offers a download for the single emulator in PROMOTE_EMULATOR[typeid], not the
        // whole promoted list. If nothing can open the download address, it shows the
        // no_market_found toast.
        new AlertDialog.Builder(RomsPage.this)
        .setIcon(TYPE_ICON_IDS[typeid])
        .setTitle(R.string.install_emulator)
        .setMessage(R.string.do_you_want_to_install_emulator)
        .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String packageName = EMULATOR_PACKAGE_NAMES[PROMOTE_EMULATOR[typeid]];
                        try {
                            Uri uri = Uri.parse("https://downloads.example/android/emulators/" + packageName + ".apk");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(RomsPage.this,
                                    R.string.no_market_found,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                }
        )
        .setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        )
        .show();
    }
    
    /**
     * Long press opens a dialog titled with the ROM name and listing the R.array.action items.
     * Item 0 plays the ROM, item 1 asks to delete it, and any other index does nothing. Returning
     * true consumes the press, so the short-click handler does not also run.
     */
    private final OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        	final HashMap<String, String> item = data.get(position);
        	// The icon was stored as text in the row map, so it is parsed back to a resource id
        	// here.
        	int iconid = Integer.parseInt(item.get("icon"));
            final String name = item.get("name");
            final String path = item.get("path");
            new AlertDialog.Builder(RomsPage.this)
            .setIcon(iconid)
            .setTitle(name)
            .setItems(R.array.action,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	switch (which) {
                        	case 0:
                        		playGame(path);
                        		break;
                        	case 1:
                        		deleteGame(name, position);
                        		break;
                        	}
                        }
                    }                 
            )
            .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            )
            .show();
        	return true;
        }
    };
	
	/**
	 * Deletes a file, or a directory with everything under it, children first, because a directory
	 * must be empty before it can be deleted. A path that does not exist is ignored. The first
	 * failed delete throws IllegalStateException, and anything removed before that stays removed.
	 */
	private void deleteAll(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				if (!file.delete()) throw new IllegalStateException("cannot delete " + file);
			} else {
	            File[] files = file.listFiles();
	            for (File f : files) {
	            	deleteAll(f);
	            }
				if (!file.delete()) throw new IllegalStateException("cannot delete " + file);
			}
		}
	}
	
	/**
	 * After confirmation, tries every file name a ROM called name could have. The shown name has
	 * its extension removed, so each extension the scan accepts is tried, plus the .downloading
	 * and .table companion files and the bare name, which covers a folder. Example: folder
	 * "/roms/" and name "Game" give "/roms/Game.zip", "/roms/Game.iso" and so on, down to
	 * "/roms/Game". The folder and name are joined with no separator, so the folder preference has
	 * to end with one.
	 */
	private void deleteGame(final String name, final int position) {
		new AlertDialog.Builder(RomsPage.this)
        .setIcon(R.drawable.cancel)
        .setTitle(getString(R.string.delete) + ":" + name)
        .setMessage(R.string.are_you_sure_to_delete_this_rom)
        .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	String path = sp.getString(ROM_TYPE[typeid] + "_path", ROM_PATH[typeid]);
                        File[] files = {
                        		new File(path + name + ".zip.downloading"),
                        		new File(path + name + ".zip"),
                        		new File(path + name + ".bin"),
                        		new File(path + name + ".iso"),
                        		new File(path + name + ".img"),
                        		new File(path + name + ".BIN"),
                        		new File(path + name + ".ISO"),
                        		new File(path + name + ".IMG"),
                        		new File(path + name + ".Z"),
                        		new File(path + name + ".Z.table"),
                        		new File(path + name + ".ZNX"),
                        		new File(path + name + ".ZNX.table"),
                        		new File(path + name)
                        };
                		// Any failure stops here, before the row is removed, so the row stays
                		// listed even if some of its files were already deleted.
                		try {
                        	for (File file : files) {
                        		deleteAll(file);
                        	}
                		} catch (Exception e) {
                			e.printStackTrace();
                			Toast.makeText(RomsPage.this,
                                    R.string.delete_failed,
                                    Toast.LENGTH_LONG
                            ).show();
                		    return;
                		}
                		// position was captured at long-press time. Removing the row shifts every
                		// later row down by one.
                		data.remove(position);
                		// Shows or hides the footer to match the new emptiness, then redraws the
                		// list.
                		if (data.size() == 0) {
                			no_more.setVisibility(View.VISIBLE);
                			no_more_msg.setVisibility(View.VISIBLE);
                		} else {
                			no_more.setVisibility(View.GONE);
                			no_more_msg.setVisibility(View.GONE);
                		}
            		    adapter.notifyDataSetChanged();
                    }
                }
        )
        .setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        )
        .show();
	}
	
	/**
	 * Shows a progress dialog, then scans the folder on a new thread, because file listing can be
	 * slow. typeid and data are both set on that thread before the UI runnable reads them.
	 */
	private void initList() {
		final ProgressDialog pd = ProgressDialog.show(this,
				getText(R.string.my_roms),
				getText(R.string.loading)
		);
		new Thread() {
			public void run() {
						typeid = getIntent().getIntExtra("type", 0);
						data = new ArrayList<HashMap<String, String>>();
						String path = sp.getString(ROM_TYPE[typeid] + "_path", ROM_PATH[typeid]);
				        // listFiles gives null when the folder is missing or unreadable. The list
				        // then stays empty and the footer is shown.
				        File[] files = new File(path).listFiles();
				        if (files != null) {
				            // Arrays.asList is backed by the array, so sorting the list sorts the
				            // files in place.
				            List<File> filelist = Arrays.asList(files);     
				            // Directories come before files, and each group is ordered by
				            // case-sensitive name comparison.
				            Collections.sort(filelist, new Comparator<File>() {
							    public int compare(File o1, File o2) {
							        if (o1.isDirectory() && o2.isFile())
							            return -1;
							        if (o1.isFile() && o2.isDirectory())
							            return 1;
							        return o1.getName().compareTo(o2.getName());
							      }
							}
							);
				            for (File file : filelist) {
				                // Type 4 accepts two kinds of entry. A folder holding EBOOT.PBP is
				                // listed under the folder's name, with the EBOOT file as its path.
				                if (typeid == 4) {
				                    if (file.isDirectory()) {
				                        File ebootfile = new File(file.getPath(), "EBOOT.PBP");
				                        if (ebootfile.exists()) {
				                            HashMap<String, String> item = new HashMap<String, String>();
				                            item.put("icon", String.valueOf(TYPE_ICON_IDS[typeid]));
				                            item.put("name", file.getName());
				                            item.put("path", ebootfile.getPath());
				                            data.add(item);
				                        }
				                    } else {
				                        String name    = file.getName();
				                        String lowname = name.toLowerCase();
				                        // Regular .bin files are accepted unless the name starts
				                        // with "scph", along with .iso, .img and .znx entries, all
				                        // in any letter case. Their four-character extension is
				                        // cut off, so "Game.iso" shows as "Game".
				                        if ((file.isFile() && lowname.endsWith(".bin") && (!lowname.startsWith("scph"))) 
				                            || lowname.endsWith(".iso")
				                            || lowname.endsWith(".img")
				                            || lowname.endsWith(".znx")) 
				                        {
				                            HashMap<String, String> item = new HashMap<String, String>();
				                            item.put("icon", String.valueOf(TYPE_ICON_IDS[typeid]));
				                            item.put("name", name.substring(0, name.length() - 4));
				                            item.put("path", file.getPath());
				                            data.add(item);
				                        } else if (file.isFile() && lowname.endsWith(".z")) {
				                            HashMap<String, String> item = new HashMap<String, String>();
				                            item.put("icon", String.valueOf(TYPE_ICON_IDS[typeid]));
				                            item.put("name", name.substring(0, name.length() - 2));
				                            item.put("path", file.getPath());
				                            data.add(item);
				                        }
				                    }
				                } else {
    				                // Every other type lists only regular .zip files, skipping
    				                // gba_bios.zip in any letter case. "Game.zip" shows as "Game".
    				                String name    = file.getName();
    				                if (file.isFile() && name.toLowerCase().endsWith(".zip") 
    				                        && (!name.equalsIgnoreCase("gba_bios.zip"))) 
    				                {
                                        HashMap<String, String> item = new HashMap<String, String>();
                                        item.put("icon", String.valueOf(TYPE_ICON_IDS[typeid]));
                                        item.put("name", name.substring(0, name.length() - 4));
                                        item.put("path", file.getPath());
                                        data.add(item);
    				                }
				                }
				            }
				        }
				// The adapter and listeners are created only once data is complete, so no click
				// ever sees a half-built list. This work runs on the UI thread because it touches
				// views.
				runOnUiThread(new Runnable() {
					public void run() {
		    	        adapter = new SimpleAdapter(RomsPage.this,
		    	            data,
		    	        	R.layout.rom_list_item,
		    	        	new String[]{ "icon", "name" },
		    	        	new int[]{ R.id.icon, R.id.name }
		        	    );
		    	        
		    	        ListView list = (ListView)findViewById(R.id.list);
		    	        no_more = getLayoutInflater().inflate(R.layout.no_more, null, false);
		    	        no_more_msg = no_more.findViewById(R.id.no_more_msg);
		    	        if (data.size() == 0) {
		    	        	no_more.setVisibility(View.VISIBLE);
		    	        	no_more_msg.setVisibility(View.VISIBLE);
		    	        } else {
		    	        	no_more.setVisibility(View.GONE);
		    	        	no_more_msg.setVisibility(View.GONE);
		    	        }
		    	        // The footer is added before setAdapter, which older ListView versions
		    	        // require. With isSelectable false, it gets no item clicks.
		    	        list.addFooterView(no_more, null, false);
		    	        list.setAdapter(adapter);
		    	        list.setOnItemClickListener(itemClickListener);
		    	        list.setOnItemLongClickListener(itemLongClickListener);
		    	        // Closes the progress dialog only after the list is attached.
		    	        pd.cancel();
					}
				});
			}
		}.start();
	}

    private void initFooterView() {
        // The footer container is passed to AdManager.setAdViews.
        ViewGroup footer = (ViewGroup)findViewById(R.id.footer);
        AdManager.setAdViews(RomsPage.this, footer);
    }
}
