/*
 * Lists the entries of one directory as rows of an Android list. readDir loads and sorts the
 * entries, then getCount, getItem and getView map list positions onto that array. When the
 * directory does not count as root, position 0 is a synthetic ".." row and every later position is
 * shifted down by one before it indexes files. getView reuses row views through a holder kept in
 * each view's tag. It picks each icon from one of these sources: the folder drawable, the icon
 * inside an .apk archive, or the static icons table keyed by lowercase extension, with an unknown
 * icon as the fallback. The full flag fixed at construction decides whether size, date and type
 * text are filled in.
 */
package fm.anon.player;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * files, currentDir and isRoot are replaced together only by a successful readDir, so rows always
 * describe one consistent listing. After setPath returns true, the caller has to make the list
 * redraw, because nothing in this class calls notifyDataSetChanged.
 */
public class FilesAdapter extends BaseAdapter {

	/**
	 * Entries of currentDir, sorted with directories first. This stays null until the first
	 * successful setPath, and getCount and getView index it directly, so a path must be set before
	 * the adapter is attached to a list.
	 */
	File[] files;
	/**
	 * Used only in getView, to parse .apk archives and load their embedded icons.
	 */
	PackageManager pm;
	/**
	 * Path of the last directory read successfully. A failed setPath leaves it and files
	 * untouched, so getPath keeps reporting the listing still on screen.
	 */
	String currentDir = null;
	/**
	 * Creates row views from the files_holder layout whenever the list offers no view to recycle.
	 */
	LayoutInflater layoutInflater;
	/**
	 * Source of the package manager and inflater taken in the constructor.
	 */
	Context context;
	/**
	 * True when the current path is shorter than two characters, such as "/". In that case no ".."
	 * row is shown and positions map straight onto files.
	 */
	boolean isRoot = false;
	/**
	 * When false, rows show only name and icon: size, type label and modification date are never
	 * written, so those views keep whatever the layout gives them.
	 */
	boolean isFull = false;
	
	/**
	 * Looks up the package manager and inflater once, so getView does not fetch them again for
	 * each row.
	 */
	FilesAdapter(Context ctx, boolean full) {
		context = ctx;
		isFull = full;
		pm = context.getPackageManager();
		layoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Returns true when the path could be listed, and false when it could not, with the earlier
	 * listing kept.
	 */
	public boolean setPath(String p) {
		return readDir(p);
	}
	
	/**
	 * May be null if setPath has never succeeded.
	 */
	public String getPath() {
		return currentDir;
	}
	
	/**
	 * File.listFiles returns null when the path is not a directory or cannot be read, and that is
	 * the only failure case here. An empty but readable directory yields an empty array and counts
	 * as success, so a non-root empty directory still shows one row, "..". Fields change only
	 * inside the success branch.
	 */
	private boolean readDir(String p) {
		boolean result = false;
        Log.i("FILES", "reading dir "+p);
        File f = new File(p);
        File[] dirs = f.listFiles();
        if (dirs != null) {
            result = true;
            files = dirs;
            currentDir = p;
            // Only the path length is tested: "/" (length 1) is root, while "/a" (length 2) and
            // "/sdcard" (length 7) are not.
            isRoot = p.length() < 2;
            // Logs every entry path, writing a placeholder instead of failing if an element is
            // null.
            for (int i=0; i<files.length;i++) {
            	Log.i("FILES", files[i] != null ? files[i].getAbsolutePath() : "ISNULL");
            }
            // directories first, then by name ignoring case
            Arrays.sort(files, new Comparator<File>() {
				// Name order decides only between two entries of the same kind; a directory always
				// sorts before a file whatever their names. For example, file "a.mp3", directory
				// "Zed" and directory "music" come out as music, Zed, a.mp3.
				public int compare(File f1, File f2) {
		            // compareToIgnoreCase makes "Music" and "music" compare equal and puts
		            // "alarms" before "Music", because 'a' is below 'm' once case is ignored.
		            int result = f1.getName().compareToIgnoreCase(f2.getName());
		            // The empty branch keeps the name result when both entries are directories or
		            // both are files. Otherwise the else overrides it with -1 when only f1 is a
		            // directory and 1 when only f2 is.
		            if ((f1.isDirectory() && f2.isDirectory()) || (!f1.isDirectory() && !f2.isDirectory())) {}
		            else result = (f1.isDirectory() && !f2.isDirectory()) ? -1 : 1;
		            return result;
				}
			});
        } else {
            // The previous files, currentDir and isRoot stay in effect, and false is returned.
            Log.i("FILES", "can't read dir");
        }
        return result;
	}
	
    /**
     * A recycled view must be one this method inflated earlier, since its tag is cast back to
     * FileHolder without a check. A new view is inflated without a parent, and its four child
     * views are looked up once and kept in the holder, so later reuse skips findViewById.
     */
    public FileHolder getHolder(View convertView) {
        FileHolder holder;
        if (convertView == null) {
           // Assigning convertView here changes only the local parameter, so the new view reaches
           // getView through holder.root, not through the caller's variable.
           convertView = layoutInflater.inflate(R.layout.files_holder, null);
           
           holder = new FileHolder();
           
           holder.filename = (TextView)convertView.findViewById(R.id.name);
           holder.filesize = (TextView)convertView.findViewById(R.id.size);
           holder.modified = (TextView)convertView.findViewById(R.id.modified);
           holder.icon = (ImageView)convertView.findViewById(R.id.icon);
           // getView returns this view, so the holder is the only link from the recycled state
           // back to the row view itself.
           holder.root = convertView;
           // Storing the holder in the tag lets the else branch get it back when the list hands
           // this view in again.
           convertView.setTag( holder );
        } else {
           holder = (FileHolder)convertView.getTag();
        }
        
        return holder;
     }
    
    /**
     * Every row writes name and icon, and in full mode also size and date. This matters because a
     * recycled view arrives still holding the previous row's text and image.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        FileHolder holder = getHolder(convertView);
        
        View result = holder.root;
        
        // Outside root the list has one extra leading row. For files [A, B], count is 3: position
        // 0 becomes -1 and shows "..", position 1 becomes 0 and shows A, position 2 becomes 1 and
        // shows B.
        if (!isRoot) {
        	position--;
        	if (position < 0) {
        		// The ".." row has no file behind it, so its date and icon are blanked and it
        		// returns before files is read.
        		holder.filename.setText("..");
                holder.modified.setText("");
                if (isFull)
                holder.filesize.setText("Назад");
                // A null drawable clears any icon left by a recycled row.
                holder.icon.setImageDrawable( null );
        		return result;
        	}
        }
        
        // position is already shifted for non-root directories, so it ranges from 0 to
        // files.length - 1 here.
        File f = files[position];

        String filename = f.getName();
        holder.filename.setText(filename);
            
        // Directories get the folder drawable without any extension lookup, so a directory named
        // "photos.jpg" still shows as a folder.
        if (f.isDirectory()) {
            if (isFull)
            holder.filesize.setText("Каталог");
            // A directory has no date, so a date left by a file row is cleared.
            holder.modified.setText("");
            // A directory's size slot gets a fixed label only in full mode.
            holder.icon.setImageResource( R.drawable.fileicons_folder);
        } else {
            // Only the text after the last dot counts: "backup.tar.gz" gives "gz". A name with no
            // dot, such as "README", goes straight to the unknown icon.
            int extPos = filename.lastIndexOf( "." );
            if (extPos < 0) {
                holder.icon.setImageResource( R.drawable.fileicons_unknown);
            } else {
                // Lowercasing lets "PHOTO.JPG" match the "jpg" key. A name ending in a dot, such
                // as "name.", gives an empty extension. A leading dot, as in ".nomedia", gives
                // "nomedia". Neither is a key in icons, so both fall back to the unknown icon.
                String ext = filename.substring( extPos+1 ).toLowerCase();
                // An .apk is checked before the table, so its row shows the app's own icon when
                // the archive parses, and the unknown icon when it does not.
                if (ext.equals("apk")) {
                    // getPackageArchiveInfo reads the manifest from the archive file without
                    // installing it, and returns null when the file cannot be parsed as a package.
                    PackageInfo pInfo = pm.getPackageArchiveInfo( f.getAbsolutePath(), PackageManager.GET_ACTIVITIES); 
                    if (pInfo != null) {
                    	ApplicationInfo aInfo = pInfo.applicationInfo;
                        // Both source paths are pointed at the archive so that loadIcon can
                        // resolve the icon resource from this uninstalled file.
                        aInfo.sourceDir = f.getAbsolutePath();
                        aInfo.publicSourceDir = f.getAbsolutePath();
                        holder.icon.setImageDrawable( aInfo.loadIcon(pm));
                    } else
                        holder.icon.setImageResource( R.drawable.fileicons_unknown);
                } else {
	                // Extensions missing from icons, for example "xyz", fall back to the unknown
	                // drawable so the row never keeps an icon from a recycled view.
	                if (icons.containsKey( ext ))
	                    holder.icon.setImageResource( icons.get(ext));
	                else
	                    holder.icon.setImageResource( R.drawable.fileicons_unknown);
                }
            }
            
            // The icon above is set in both modes; only the date and size text depend on the full
            // flag.
            if (isFull) {
            // lastModified is milliseconds since the epoch, and Date.toString renders it in the
            // device's default time zone.
            holder.modified.setText( new Date(f.lastModified()).toString());
            // Each band uses integer division, so values are truncated, not rounded. 1023 shows
            // "1023 bytes", 1536 shows "1 kb", and 5000000 goes 5000000/1024 = 4882 then 4882/1024
            // = 4, shown as "4 Mb".
            long fileSize = f.length();
            if( fileSize < 1024   ) holder.filesize.setText(String.valueOf(fileSize) + " bytes");  
            else if( fileSize < 1024 * 1024 ) holder.filesize.setText(String.valueOf(fileSize / 1024) + " kb");
            else if( fileSize < 1024 * 1024 * 1024) holder.filesize.setText(String.valueOf(fileSize / 1024 / 1024) + " Mb");  
            else holder.filesize.setText(String.valueOf(fileSize / 1024 / 1024 / 1024) + " Gb");
            }  
        }

         return result;
    }

    /**
     * The id is just the row position, so the same id names a different entry after setPath
     * changes the listing.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns null for the ".." row at position 0 outside root, which lets a caller tell "go up"
     * apart from a real entry. Other positions are shifted the same way as in getView: position 2
     * over files [A, B] returns B.
     */
    public Object getItem(int position) {
    	if (!isRoot) {
    	if (position == 0) return null;
    	position--;
    	}
    	return files[position];
    }

    /**
     * One extra row is counted for ".." outside root. A non-root directory with 3 entries gives 4
     * rows, and an empty one gives 1.
     */
    public int getCount() {
    	return files.length + (isRoot ? 0 : 1);
    }

    /**
     * Caches the child views of one inflated row so getView can fill them without looking them up
     * again. root is the row view itself.
     */
    class FileHolder {
        public TextView filename;
        public TextView filesize;
        public TextView modified;
        public ImageView icon;
        public View root;
     }
    
    /**
     * Maps a lowercase extension with no dot to a drawable id. It is filled once when the class is
     * initialized and shared by every adapter instance. getView only ever reads it, so adding a
     * type means adding a lowercase key here.
     */
    private static Map<String, Integer> icons = new HashMap<String, Integer>();
  static {
  	// getView lowercases the extension before the lookup, so every key must be lowercase; a key
  	// with capitals could never be matched.
  	icons.put("vdr", R.drawable.fileicons_video);
  	icons.put("123", R.drawable.fileicons_sheet);
  	icons.put("3ds", R.drawable.fileicons_image);
  	icons.put("3g2", R.drawable.fileicons_video);
  	icons.put("3ga", R.drawable.fileicons_video);
  	icons.put("3gp2", R.drawable.fileicons_video);
  	icons.put("3gpp2", R.drawable.fileicons_video);
  	icons.put("3gpp", R.drawable.fileicons_video);
  	icons.put("3gp", R.drawable.fileicons_video);
  	icons.put("602", R.drawable.fileicons_doc);
  	icons.put("669", R.drawable.fileicons_audio);
  	icons.put("7z", R.drawable.fileicons_archive);
  	icons.put("aac", R.drawable.fileicons_audio);
  	icons.put("abw", R.drawable.fileicons_text);
  	icons.put("ac3", R.drawable.fileicons_audio);
  	icons.put("ace", R.drawable.fileicons_archive);
  	icons.put("adb", R.drawable.fileicons_text);
  	icons.put("ads", R.drawable.fileicons_text);
  	icons.put("afm", R.drawable.fileicons_font);
  	icons.put("ag", R.drawable.fileicons_image);
  	icons.put("aif", R.drawable.fileicons_audio);
  	icons.put("aifc", R.drawable.fileicons_audio);
  	icons.put("aiff", R.drawable.fileicons_audio);
  	icons.put("ai", R.drawable.fileicons_image);
  	icons.put("al", R.drawable.fileicons_text);
  	icons.put("alz", R.drawable.fileicons_archive);
  	icons.put("amr", R.drawable.fileicons_audio);
  	icons.put("anx", R.drawable.fileicons_video);
  	// Single-letter keys match names whose last dot is followed by exactly that letter, such as
  	// "libfoo.a".
  	icons.put("a", R.drawable.fileicons_archive);
  	icons.put("ape", R.drawable.fileicons_audio);
  	icons.put("apk", R.drawable.fileicons_archive);
  	icons.put("arj", R.drawable.fileicons_archive);
  	icons.put("arw", R.drawable.fileicons_image);
  	icons.put("asc", R.drawable.fileicons_text);
  	icons.put("asf", R.drawable.fileicons_video);
  	icons.put("asp", R.drawable.fileicons_text);
  	icons.put("ass", R.drawable.fileicons_text);
  	icons.put("asx", R.drawable.fileicons_audio);
  	icons.put("as", R.drawable.fileicons_sheet);
  	icons.put("atom", R.drawable.fileicons_text);
  	icons.put("au", R.drawable.fileicons_audio);
  	icons.put("avi", R.drawable.fileicons_video);
  	icons.put("awb", R.drawable.fileicons_audio);
  	icons.put("awk", R.drawable.fileicons_text);
  	icons.put("aw", R.drawable.fileicons_doc);
  	icons.put("axa", R.drawable.fileicons_video);
  	icons.put("axv", R.drawable.fileicons_video);
  	icons.put("bak", R.drawable.fileicons_trash);
  	icons.put("bcpio", R.drawable.fileicons_archive);
  	icons.put("bdf", R.drawable.fileicons_font);
  	icons.put("bdm", R.drawable.fileicons_video);
  	icons.put("bdmv", R.drawable.fileicons_video);
  	icons.put("bib", R.drawable.fileicons_text);
  	icons.put("bin", R.drawable.fileicons_binary);
  	icons.put("blender", R.drawable.fileicons_image);
  	icons.put("blend", R.drawable.fileicons_image);
  	icons.put("bmp", R.drawable.fileicons_image);
  	icons.put("bz2", R.drawable.fileicons_archive);
  	icons.put("bz", R.drawable.fileicons_archive);
  	icons.put("cab", R.drawable.fileicons_archive);
  	icons.put("cb7", R.drawable.fileicons_archive);
  	icons.put("cbl", R.drawable.fileicons_text);
  	icons.put("cbr", R.drawable.fileicons_archive);
  	icons.put("cbt", R.drawable.fileicons_archive);
  	icons.put("cbz", R.drawable.fileicons_archive);
  	icons.put("cc", R.drawable.fileicons_text);
  	icons.put("cdf", R.drawable.fileicons_doc);
  	icons.put("cdr", R.drawable.fileicons_image);
  	icons.put("cert", R.drawable.fileicons_text);
  	icons.put("cgm", R.drawable.fileicons_image);
  	icons.put("chm", R.drawable.fileicons_doc);
  	icons.put("chrt", R.drawable.fileicons_sheet);
  	icons.put("class", R.drawable.fileicons_java);
  	icons.put("clpi", R.drawable.fileicons_video);
  	icons.put("cls", R.drawable.fileicons_text);
  	icons.put("cmake", R.drawable.fileicons_text);
  	icons.put("cob", R.drawable.fileicons_text);
  	icons.put("cpio", R.drawable.fileicons_archive);
  	icons.put("cpi", R.drawable.fileicons_video);
  	icons.put("cpp", R.drawable.fileicons_text);
  	icons.put("cr2", R.drawable.fileicons_image);
  	icons.put("crt", R.drawable.fileicons_text);
  	icons.put("crw", R.drawable.fileicons_image);
  	icons.put("csh", R.drawable.fileicons_text);
  	icons.put("cssl", R.drawable.fileicons_text);
  	icons.put("css", R.drawable.fileicons_text);
  	icons.put("cs", R.drawable.fileicons_text);
  	icons.put("csv", R.drawable.fileicons_text);
  	// A key may hold any character except a dot, because the extension is everything after the
  	// last dot: "main.c++" looks up "c++".
  	icons.put("c++", R.drawable.fileicons_text);
  	icons.put("c", R.drawable.fileicons_text);
  	icons.put("c", R.drawable.fileicons_text);
  	icons.put("cue", R.drawable.fileicons_text);
  	icons.put("cur", R.drawable.fileicons_image);
  	icons.put("cxx", R.drawable.fileicons_text);
  	icons.put("dar", R.drawable.fileicons_archive);
  	icons.put("dbf", R.drawable.fileicons_doc);
  	icons.put("dc", R.drawable.fileicons_executable);
  	icons.put("dcl", R.drawable.fileicons_text);
  	icons.put("dcm", R.drawable.fileicons_image);
  	icons.put("dcr", R.drawable.fileicons_image);
  	icons.put("dds", R.drawable.fileicons_image);
  	icons.put("deb", R.drawable.fileicons_archive);
  	icons.put("der", R.drawable.fileicons_text);
  	icons.put("desktop", R.drawable.fileicons_text);
  	icons.put("dia", R.drawable.fileicons_text);
  	icons.put("diff", R.drawable.fileicons_text);
  	icons.put("divx", R.drawable.fileicons_video);
  	icons.put("djv", R.drawable.fileicons_text);
  	icons.put("djvu", R.drawable.fileicons_text);
  	icons.put("dng", R.drawable.fileicons_image);
  	icons.put("doc", R.drawable.fileicons_doc);
  	icons.put("docbook", R.drawable.fileicons_text);
  	icons.put("docm", R.drawable.fileicons_archive);
  	icons.put("docx", R.drawable.fileicons_archive);
  	icons.put("dotm", R.drawable.fileicons_archive);
  	icons.put("dotx", R.drawable.fileicons_archive);
  	icons.put("dot", R.drawable.fileicons_text);
  	icons.put("dsl", R.drawable.fileicons_text);
  	icons.put("dtd", R.drawable.fileicons_text);
  	// "d" is a separate key from "dv" and "dvi". Lookup is an exact match on the whole extension,
  	// never a prefix.
  	icons.put("d", R.drawable.fileicons_text);
  	icons.put("dtx", R.drawable.fileicons_text);
  	icons.put("dvi", R.drawable.fileicons_doc);
  	icons.put("dv", R.drawable.fileicons_video);
  	icons.put("dwg", R.drawable.fileicons_image);
  	icons.put("dxf", R.drawable.fileicons_image);
  	icons.put("egon", R.drawable.fileicons_image);
  	icons.put("eif", R.drawable.fileicons_text);
  	icons.put("el", R.drawable.fileicons_text);
  	icons.put("emf", R.drawable.fileicons_image);
  	icons.put("eml", R.drawable.fileicons_text);
  	icons.put("emp", R.drawable.fileicons_archive);
  	icons.put("ent", R.drawable.fileicons_text);
  	icons.put("epsf", R.drawable.fileicons_text);
  	icons.put("epsi", R.drawable.fileicons_text);
  	icons.put("eps", R.drawable.fileicons_text);
  	icons.put("epub", R.drawable.fileicons_archive);
  	icons.put("erl", R.drawable.fileicons_text);
  	icons.put("es", R.drawable.fileicons_text);
  	icons.put("e", R.drawable.fileicons_text);
  	icons.put("etheme", R.drawable.fileicons_image);
  	icons.put("etx", R.drawable.fileicons_text);
  	icons.put("exe", R.drawable.fileicons_executable);
  	icons.put("exr", R.drawable.fileicons_image);
  	icons.put("ez", R.drawable.fileicons_doc);
  	icons.put("f4a", R.drawable.fileicons_audio);
  	icons.put("f4b", R.drawable.fileicons_audio);
  	icons.put("f4v", R.drawable.fileicons_video);
  	icons.put("f90", R.drawable.fileicons_text);
  	icons.put("f95", R.drawable.fileicons_text);
  	icons.put("fb2", R.drawable.fileicons_text);
  	icons.put("fig", R.drawable.fileicons_image);
  	icons.put("fits", R.drawable.fileicons_image);
  	icons.put("flac", R.drawable.fileicons_audio);
  	icons.put("flc", R.drawable.fileicons_video);
  	icons.put("fli", R.drawable.fileicons_video);
  	icons.put("fl", R.drawable.fileicons_text);
  	icons.put("flv", R.drawable.fileicons_video);
  	icons.put("flw", R.drawable.fileicons_doc);
  	icons.put("fodg", R.drawable.fileicons_text);
  	icons.put("fodp", R.drawable.fileicons_text);
  	icons.put("fods", R.drawable.fileicons_text);
  	icons.put("fodt", R.drawable.fileicons_text);
  	icons.put("for", R.drawable.fileicons_text);
  	icons.put("fo", R.drawable.fileicons_text);
  	icons.put("f", R.drawable.fileicons_text);
  	icons.put("fxm", R.drawable.fileicons_video);
  	icons.put("g3", R.drawable.fileicons_image);
  	icons.put("gba", R.drawable.fileicons_executable);
  	icons.put("gb", R.drawable.fileicons_executable);
  	icons.put("gcrd", R.drawable.fileicons_text);
  	icons.put("gedcom", R.drawable.fileicons_text);
  	icons.put("ged", R.drawable.fileicons_text);
  	icons.put("gem", R.drawable.fileicons_archive);
  	icons.put("gen", R.drawable.fileicons_executable);
  	icons.put("gg", R.drawable.fileicons_executable);
  	icons.put("gif", R.drawable.fileicons_image);
  	icons.put("glade", R.drawable.fileicons_text);
  	icons.put("gnc", R.drawable.fileicons_sheet);
  	icons.put("gnucash", R.drawable.fileicons_sheet);
  	icons.put("gnumeric", R.drawable.fileicons_sheet);
  	icons.put("gnuplot", R.drawable.fileicons_text);
  	icons.put("go", R.drawable.fileicons_text);
  	icons.put("gpg", R.drawable.fileicons_text);
  	icons.put("gplt", R.drawable.fileicons_text);
  	icons.put("gp", R.drawable.fileicons_text);
  	icons.put("gra", R.drawable.fileicons_doc);
  	icons.put("gsf", R.drawable.fileicons_text);
  	icons.put("gsm", R.drawable.fileicons_audio);
  	icons.put("gtar", R.drawable.fileicons_archive);
  	icons.put("gvp", R.drawable.fileicons_text);
  	icons.put("gv", R.drawable.fileicons_text);
  	icons.put("gz", R.drawable.fileicons_archive);
  	icons.put("h4", R.drawable.fileicons_doc);
  	icons.put("h5", R.drawable.fileicons_doc);
  	icons.put("hdf4", R.drawable.fileicons_doc);
  	icons.put("hdf5", R.drawable.fileicons_doc);
  	icons.put("hdf", R.drawable.fileicons_doc);
  	icons.put("hh", R.drawable.fileicons_text);
  	icons.put("hpgl", R.drawable.fileicons_image);
  	icons.put("hpp", R.drawable.fileicons_text);
  	icons.put("hp", R.drawable.fileicons_text);
  	icons.put("hs", R.drawable.fileicons_text);
  	icons.put("h", R.drawable.fileicons_text);
  	icons.put("h++", R.drawable.fileicons_text);
  	icons.put("html", R.drawable.fileicons_web);
  	icons.put("htm", R.drawable.fileicons_web);
  	icons.put("hwp", R.drawable.fileicons_doc);
  	icons.put("hwt", R.drawable.fileicons_doc);
  	icons.put("hxx", R.drawable.fileicons_text);
  	icons.put("ica", R.drawable.fileicons_text);
  	icons.put("icb", R.drawable.fileicons_image);
  	icons.put("icns", R.drawable.fileicons_image);
  	icons.put("ico", R.drawable.fileicons_image);
  	icons.put("ics", R.drawable.fileicons_text);
  	icons.put("idl", R.drawable.fileicons_text);
  	icons.put("ief", R.drawable.fileicons_image);
  	icons.put("iff", R.drawable.fileicons_image);
  	icons.put("ilbm", R.drawable.fileicons_image);
  	icons.put("ime", R.drawable.fileicons_text);
  	icons.put("imy", R.drawable.fileicons_text);
  	icons.put("ins", R.drawable.fileicons_text);
  	icons.put("iptables", R.drawable.fileicons_text);
  	icons.put("iso9660", R.drawable.fileicons_audio);
  	icons.put("iso", R.drawable.fileicons_audio);
  	icons.put("it87", R.drawable.fileicons_text);
  	icons.put("it", R.drawable.fileicons_audio);
  	icons.put("j2k", R.drawable.fileicons_image);
  	icons.put("jad", R.drawable.fileicons_executable);
  	icons.put("jar", R.drawable.fileicons_executable);
  	icons.put("java", R.drawable.fileicons_java);
  	icons.put("jceks", R.drawable.fileicons_java);
  	icons.put("jks", R.drawable.fileicons_java);
  	icons.put("jng", R.drawable.fileicons_image);
  	icons.put("jnlp", R.drawable.fileicons_text);
  	icons.put("jp2", R.drawable.fileicons_image);
  	icons.put("jpc", R.drawable.fileicons_image);
  	icons.put("jpeg", R.drawable.fileicons_image);
  	icons.put("jpe", R.drawable.fileicons_image);
  	icons.put("jpf", R.drawable.fileicons_image);
  	icons.put("jpg", R.drawable.fileicons_image);
  	icons.put("jpr", R.drawable.fileicons_doc);
  	icons.put("jpx", R.drawable.fileicons_image);
  	icons.put("js", R.drawable.fileicons_text);
  	icons.put("k25", R.drawable.fileicons_image);
  	icons.put("kar", R.drawable.fileicons_audio);
  	icons.put("karbon", R.drawable.fileicons_image);
  	icons.put("kdc", R.drawable.fileicons_image);
  	icons.put("kdelnk", R.drawable.fileicons_text);
  	icons.put("kfo", R.drawable.fileicons_doc);
  	icons.put("kil", R.drawable.fileicons_image);
  	icons.put("kino", R.drawable.fileicons_text);
  	icons.put("kml", R.drawable.fileicons_text);
  	icons.put("kmz", R.drawable.fileicons_archive);
  	icons.put("kon", R.drawable.fileicons_image);
  	icons.put("kpm", R.drawable.fileicons_image);
  	icons.put("kra", R.drawable.fileicons_doc);
  	icons.put("ks", R.drawable.fileicons_java);
  	icons.put("ksp", R.drawable.fileicons_sheet);
  	icons.put("kud", R.drawable.fileicons_doc);
  	icons.put("kwd", R.drawable.fileicons_doc);
  	icons.put("kwt", R.drawable.fileicons_doc);
  	icons.put("latex", R.drawable.fileicons_text);
  	icons.put("la", R.drawable.fileicons_text);
  	icons.put("ldif", R.drawable.fileicons_text);
  	icons.put("lha", R.drawable.fileicons_archive);
  	icons.put("lhs", R.drawable.fileicons_text);
  	icons.put("lhz", R.drawable.fileicons_archive);
  	icons.put("log", R.drawable.fileicons_text);
  	icons.put("lrz", R.drawable.fileicons_archive);
  	icons.put("ltx", R.drawable.fileicons_text);
  	icons.put("lua", R.drawable.fileicons_text);
  	icons.put("lwob", R.drawable.fileicons_image);
  	icons.put("lwo", R.drawable.fileicons_image);
  	icons.put("lws", R.drawable.fileicons_image);
  	icons.put("ly", R.drawable.fileicons_text);
  	icons.put("lyx", R.drawable.fileicons_text);
  	icons.put("lzh", R.drawable.fileicons_archive);
  	icons.put("lzma", R.drawable.fileicons_archive);
  	icons.put("lzo", R.drawable.fileicons_archive);
  	icons.put("lz", R.drawable.fileicons_archive);
  	icons.put("m15", R.drawable.fileicons_audio);
  	icons.put("m1u", R.drawable.fileicons_text);
  	icons.put("m2ts", R.drawable.fileicons_video);
  	icons.put("m2t", R.drawable.fileicons_video);
  	icons.put("m4a", R.drawable.fileicons_audio);
  	icons.put("m4b", R.drawable.fileicons_audio);
  	icons.put("m4", R.drawable.fileicons_text);
  	icons.put("m4u", R.drawable.fileicons_text);
  	icons.put("m4v", R.drawable.fileicons_video);
  	icons.put("mab", R.drawable.fileicons_text);
  	icons.put("manifest", R.drawable.fileicons_text);
  	icons.put("man", R.drawable.fileicons_text);
  	icons.put("markdown", R.drawable.fileicons_text);
  	icons.put("mbox", R.drawable.fileicons_text);
  	icons.put("mdb", R.drawable.fileicons_doc);
  	icons.put("mdi", R.drawable.fileicons_image);
  	icons.put("md", R.drawable.fileicons_text);
  	icons.put("med", R.drawable.fileicons_audio);
  	icons.put("meta4", R.drawable.fileicons_text);
  	icons.put("metalink", R.drawable.fileicons_text);
  	icons.put("me", R.drawable.fileicons_text);
  	icons.put("mgp", R.drawable.fileicons_text);
  	icons.put("mid", R.drawable.fileicons_audio);
  	icons.put("midi", R.drawable.fileicons_audio);
  	icons.put("minipsf", R.drawable.fileicons_audio);
  	icons.put("mka", R.drawable.fileicons_video);
  	icons.put("mkd", R.drawable.fileicons_text);
  	icons.put("mkv", R.drawable.fileicons_video);
  	icons.put("mli", R.drawable.fileicons_text);
  	icons.put("ml", R.drawable.fileicons_text);
  	icons.put("mmf", R.drawable.fileicons_audio);
  	icons.put("mml", R.drawable.fileicons_text);
  	icons.put("mm", R.drawable.fileicons_text);
  	icons.put("mng", R.drawable.fileicons_video);
  	icons.put("mo3", R.drawable.fileicons_audio);
  	icons.put("mobi", R.drawable.fileicons_doc);
  	icons.put("moc", R.drawable.fileicons_text);
  	icons.put("mod", R.drawable.fileicons_audio);
  	icons.put("mof", R.drawable.fileicons_text);
  	icons.put("moov", R.drawable.fileicons_video);
  	icons.put("movie", R.drawable.fileicons_video);
  	icons.put("mov", R.drawable.fileicons_video);
  	icons.put("mp2", R.drawable.fileicons_video);
  	icons.put("mp3", R.drawable.fileicons_audio);
  	icons.put("mp4", R.drawable.fileicons_video);
  	// The plus sign is part of the key, so "track.mp+" matches here while "track.mp" finds nothing
  	// and gets the unknown icon.
  	icons.put("mp+", R.drawable.fileicons_audio);
  	icons.put("mpc", R.drawable.fileicons_audio);
  	icons.put("mpeg", R.drawable.fileicons_video);
  	icons.put("mpe", R.drawable.fileicons_video);
  	icons.put("mpga", R.drawable.fileicons_audio);
  	icons.put("mpg", R.drawable.fileicons_video);
  	icons.put("mpls", R.drawable.fileicons_video);
  	icons.put("mpl", R.drawable.fileicons_video);
  	icons.put("mpp", R.drawable.fileicons_audio);
  	icons.put("mrl", R.drawable.fileicons_text);
  	icons.put("mrml", R.drawable.fileicons_text);
  	icons.put("mrw", R.drawable.fileicons_image);
  	icons.put("msi", R.drawable.fileicons_doc);
  	icons.put("msod", R.drawable.fileicons_image);
  	icons.put("ms", R.drawable.fileicons_text);
  	icons.put("msx", R.drawable.fileicons_executable);
  	icons.put("m", R.drawable.fileicons_text);
  	icons.put("mtm", R.drawable.fileicons_audio);
  	icons.put("mts", R.drawable.fileicons_video);
  	icons.put("mup", R.drawable.fileicons_text);
  	icons.put("mxf", R.drawable.fileicons_video);
  	icons.put("mxu", R.drawable.fileicons_text);
  	icons.put("n64", R.drawable.fileicons_executable);
  	icons.put("nb", R.drawable.fileicons_text);
  	icons.put("nc", R.drawable.fileicons_doc);
  	icons.put("nds", R.drawable.fileicons_executable);
  	icons.put("nef", R.drawable.fileicons_image);
  	icons.put("nes", R.drawable.fileicons_executable);
  	icons.put("nfo", R.drawable.fileicons_text);
  	icons.put("not", R.drawable.fileicons_text);
  	icons.put("nsc", R.drawable.fileicons_video);
  	icons.put("nsv", R.drawable.fileicons_video);
  	icons.put("nzb", R.drawable.fileicons_text);
  	icons.put("obj", R.drawable.fileicons_doc);
  	icons.put("ocl", R.drawable.fileicons_text);
  	icons.put("oda", R.drawable.fileicons_doc);
  	icons.put("odb", R.drawable.fileicons_archive);
  	icons.put("odc", R.drawable.fileicons_archive);
  	icons.put("odf", R.drawable.fileicons_archive);
  	icons.put("odg", R.drawable.fileicons_archive);
  	icons.put("odi", R.drawable.fileicons_archive);
  	icons.put("odm", R.drawable.fileicons_archive);
  	icons.put("odp", R.drawable.fileicons_archive);
  	icons.put("ods", R.drawable.fileicons_archive);
  	icons.put("odt", R.drawable.fileicons_archive);
  	icons.put("oga", R.drawable.fileicons_video);
  	icons.put("ogg", R.drawable.fileicons_video);
  	icons.put("ogm", R.drawable.fileicons_video);
  	icons.put("ogv", R.drawable.fileicons_video);
  	icons.put("ogx", R.drawable.fileicons_video);
  	icons.put("old", R.drawable.fileicons_trash);
  	icons.put("oleo", R.drawable.fileicons_sheet);
  	icons.put("ooc", R.drawable.fileicons_text);
  	icons.put("opml", R.drawable.fileicons_text);
  	icons.put("ora", R.drawable.fileicons_image);
  	icons.put("orf", R.drawable.fileicons_image);
  	icons.put("otc", R.drawable.fileicons_archive);
  	icons.put("otf", R.drawable.fileicons_font);
  	icons.put("otg", R.drawable.fileicons_archive);
  	icons.put("oth", R.drawable.fileicons_archive);
  	icons.put("otp", R.drawable.fileicons_archive);
  	icons.put("ots", R.drawable.fileicons_archive);
  	icons.put("ott", R.drawable.fileicons_archive);
  	icons.put("owl", R.drawable.fileicons_text);
  	icons.put("o", R.drawable.fileicons_doc);
  	icons.put("oxps", R.drawable.fileicons_archive);
  	icons.put("oxt", R.drawable.fileicons_archive);
  	icons.put("p10", R.drawable.fileicons_text);
  	icons.put("p7s", R.drawable.fileicons_text);
  	// A file ending in ".PACK" is lowercased first and so also matches this key.
  	icons.put("pack", R.drawable.fileicons_archive);
  	icons.put("pak", R.drawable.fileicons_archive);
  	icons.put("par2", R.drawable.fileicons_archive);
  	icons.put("par2", R.drawable.fileicons_archive);
  	icons.put("pas", R.drawable.fileicons_text);
  	icons.put("patch", R.drawable.fileicons_text);
  	icons.put("pbm", R.drawable.fileicons_image);
  	icons.put("pcd", R.drawable.fileicons_image);
  	icons.put("pcf", R.drawable.fileicons_text);
  	icons.put("pcl", R.drawable.fileicons_image);
  	icons.put("pcx", R.drawable.fileicons_image);
  	icons.put("pdc", R.drawable.fileicons_doc);
  	icons.put("pdf", R.drawable.fileicons_text);
  	icons.put("pef", R.drawable.fileicons_image);
  	icons.put("pem", R.drawable.fileicons_text);
  	icons.put("perl", R.drawable.fileicons_text);
  	icons.put("pfa", R.drawable.fileicons_text);
  	icons.put("pfb", R.drawable.fileicons_text);
  	icons.put("pgm", R.drawable.fileicons_image);
  	icons.put("pgn", R.drawable.fileicons_text);
  	icons.put("pgp", R.drawable.fileicons_text);
  	icons.put("php3", R.drawable.fileicons_text);
  	icons.put("php4", R.drawable.fileicons_text);
  	icons.put("php5", R.drawable.fileicons_text);
  	icons.put("phps", R.drawable.fileicons_text);
  	icons.put("php", R.drawable.fileicons_text);
  	icons.put("pict1", R.drawable.fileicons_image);
  	icons.put("pict2", R.drawable.fileicons_image);
  	icons.put("pict", R.drawable.fileicons_image);
  	icons.put("pkr", R.drawable.fileicons_text);
  	icons.put("pla", R.drawable.fileicons_audio);
  	icons.put("pl", R.drawable.fileicons_text);
  	icons.put("pln", R.drawable.fileicons_sheet);
  	icons.put("pls", R.drawable.fileicons_audio);
  	icons.put("pm", R.drawable.fileicons_text);
  	icons.put("png", R.drawable.fileicons_image);
  	icons.put("pnm", R.drawable.fileicons_image);
  	icons.put("pntg", R.drawable.fileicons_image);
  	icons.put("po", R.drawable.fileicons_text);
  	icons.put("potm", R.drawable.fileicons_archive);
  	icons.put("pot", R.drawable.fileicons_text);
  	icons.put("potx", R.drawable.fileicons_archive);
  	icons.put("ppm", R.drawable.fileicons_image);
  	icons.put("ppsm", R.drawable.fileicons_archive);
  	icons.put("ppsx", R.drawable.fileicons_archive);
  	icons.put("pptm", R.drawable.fileicons_archive);
  	icons.put("pptx", R.drawable.fileicons_archive);
  	icons.put("psd", R.drawable.fileicons_image);
  	icons.put("psf", R.drawable.fileicons_audio);
  	icons.put("psflib", R.drawable.fileicons_audio);
  	icons.put("psid", R.drawable.fileicons_audio);
  	icons.put("ps", R.drawable.fileicons_text);
  	icons.put("psw", R.drawable.fileicons_doc);
  	icons.put("p", R.drawable.fileicons_text);
  	icons.put("pw", R.drawable.fileicons_doc);
  	icons.put("pyc", R.drawable.fileicons_binary);
  	icons.put("pyo", R.drawable.fileicons_binary);
  	icons.put("py", R.drawable.fileicons_text);
  	icons.put("qif", R.drawable.fileicons_image);
  	icons.put("qml", R.drawable.fileicons_text);
  	icons.put("qtif", R.drawable.fileicons_image);
  	icons.put("qtl", R.drawable.fileicons_video);
  	icons.put("qt", R.drawable.fileicons_video);
  	icons.put("qtvr", R.drawable.fileicons_video);
  	icons.put("ra", R.drawable.fileicons_audio);
  	icons.put("raf", R.drawable.fileicons_image);
  	icons.put("rar", R.drawable.fileicons_archive);
  	icons.put("ras", R.drawable.fileicons_image);
  	icons.put("raw", R.drawable.fileicons_image);
  	icons.put("rax", R.drawable.fileicons_audio);
  	icons.put("rb", R.drawable.fileicons_text);
  	icons.put("rdfs", R.drawable.fileicons_text);
  	icons.put("rdf", R.drawable.fileicons_text);
  	icons.put("reg", R.drawable.fileicons_text);
  	icons.put("rej", R.drawable.fileicons_text);
  	icons.put("rgb", R.drawable.fileicons_image);
  	icons.put("rle", R.drawable.fileicons_image);
  	icons.put("rmj", R.drawable.fileicons_video);
  	icons.put("rmm", R.drawable.fileicons_video);
  	icons.put("rms", R.drawable.fileicons_video);
  	icons.put("rmvb", R.drawable.fileicons_video);
  	icons.put("rm", R.drawable.fileicons_video);
  	icons.put("rmx", R.drawable.fileicons_video);
  	icons.put("rnc", R.drawable.fileicons_text);
  	icons.put("rng", R.drawable.fileicons_text);
  	icons.put("roff", R.drawable.fileicons_text);
  	icons.put("rp", R.drawable.fileicons_image);
  	icons.put("rpm", R.drawable.fileicons_archive);
  	icons.put("rss", R.drawable.fileicons_text);
  	icons.put("rtf", R.drawable.fileicons_text);
  	icons.put("rt", R.drawable.fileicons_text);
  	icons.put("rtx", R.drawable.fileicons_text);
  	icons.put("rv", R.drawable.fileicons_video);
  	icons.put("rvx", R.drawable.fileicons_video);
  	icons.put("rw2", R.drawable.fileicons_image);
  	icons.put("s3m", R.drawable.fileicons_audio);
  	icons.put("sami", R.drawable.fileicons_text);
  	icons.put("sam", R.drawable.fileicons_doc);
  	icons.put("scala", R.drawable.fileicons_text);
  	icons.put("scm", R.drawable.fileicons_text);
  	icons.put("sda", R.drawable.fileicons_image);
  	icons.put("sdc", R.drawable.fileicons_sheet);
  	icons.put("sdp", R.drawable.fileicons_video);
  	icons.put("sds", R.drawable.fileicons_sheet);
  	icons.put("sdw", R.drawable.fileicons_doc);
  	icons.put("sgf", R.drawable.fileicons_text);
  	icons.put("sgi", R.drawable.fileicons_image);
  	icons.put("sgl", R.drawable.fileicons_doc);
  	icons.put("sgml", R.drawable.fileicons_text);
  	icons.put("sgm", R.drawable.fileicons_text);
  	icons.put("shape", R.drawable.fileicons_text);
  	icons.put("sh", R.drawable.fileicons_text);
  	icons.put("shar", R.drawable.fileicons_archive);
  	icons.put("shn", R.drawable.fileicons_audio);
  	icons.put("siag", R.drawable.fileicons_sheet);
  	icons.put("sid", R.drawable.fileicons_audio);
  	icons.put("sik", R.drawable.fileicons_trash);
  	icons.put("sis", R.drawable.fileicons_archive);
  	icons.put("sisx", R.drawable.fileicons_archive);
  	icons.put("sit", R.drawable.fileicons_archive);
  	icons.put("siv", R.drawable.fileicons_text);
  	icons.put("sk1", R.drawable.fileicons_image);
  	icons.put("sk", R.drawable.fileicons_image);
  	icons.put("skr", R.drawable.fileicons_text);
  	icons.put("sldm", R.drawable.fileicons_archive);
  	icons.put("sldx", R.drawable.fileicons_archive);
  	icons.put("slk", R.drawable.fileicons_text);
  	icons.put("smaf", R.drawable.fileicons_audio);
  	icons.put("smc", R.drawable.fileicons_executable);
  	icons.put("smf", R.drawable.fileicons_doc);
  	icons.put("smil", R.drawable.fileicons_text);
  	icons.put("smi", R.drawable.fileicons_text);
  	icons.put("sml", R.drawable.fileicons_text);
  	icons.put("sms", R.drawable.fileicons_executable);
  	icons.put("snd", R.drawable.fileicons_audio);
  	icons.put("so", R.drawable.fileicons_binary);
  	icons.put("spd", R.drawable.fileicons_font);
  	icons.put("spec", R.drawable.fileicons_text);
  	icons.put("spl", R.drawable.fileicons_video);
  	icons.put("spx", R.drawable.fileicons_audio);
  	icons.put("sql", R.drawable.fileicons_text);
  	icons.put("sr2", R.drawable.fileicons_image);
  	icons.put("src", R.drawable.fileicons_text);
  	icons.put("srf", R.drawable.fileicons_image);
  	icons.put("srt", R.drawable.fileicons_text);
  	icons.put("ssa", R.drawable.fileicons_text);
  	icons.put("ss", R.drawable.fileicons_text);
  	icons.put("stc", R.drawable.fileicons_archive);
  	icons.put("std", R.drawable.fileicons_archive);
  	icons.put("sti", R.drawable.fileicons_archive);
  	icons.put("stm", R.drawable.fileicons_audio);
  	icons.put("stw", R.drawable.fileicons_archive);
  	icons.put("sty", R.drawable.fileicons_text);
  	icons.put("sub", R.drawable.fileicons_text);
  	icons.put("sun", R.drawable.fileicons_image);
  	icons.put("sv4cpio", R.drawable.fileicons_archive);
  	icons.put("sv4crc", R.drawable.fileicons_archive);
  	icons.put("svg", R.drawable.fileicons_text);
  	icons.put("svgz", R.drawable.fileicons_archive);
  	icons.put("svh", R.drawable.fileicons_text);
  	icons.put("sv", R.drawable.fileicons_text);
  	icons.put("swf", R.drawable.fileicons_video);
  	icons.put("swm", R.drawable.fileicons_web);
  	icons.put("sxc", R.drawable.fileicons_archive);
  	icons.put("sxd", R.drawable.fileicons_archive);
  	icons.put("sxg", R.drawable.fileicons_archive);
  	icons.put("sxi", R.drawable.fileicons_archive);
  	icons.put("sxm", R.drawable.fileicons_archive);
  	icons.put("sxw", R.drawable.fileicons_archive);
  	icons.put("sylk", R.drawable.fileicons_text);
  	icons.put("t2t", R.drawable.fileicons_text);
  	icons.put("tar", R.drawable.fileicons_archive);
  	// A compound name such as "old.tar.taz" is resolved only by its final part, here "taz".
  	icons.put("taz", R.drawable.fileicons_archive);
  	icons.put("tbz2", R.drawable.fileicons_archive);
  	icons.put("tbz", R.drawable.fileicons_archive);
  	icons.put("tcl", R.drawable.fileicons_text);
  	icons.put("texinfo", R.drawable.fileicons_text);
  	icons.put("texi", R.drawable.fileicons_text);
  	icons.put("tex", R.drawable.fileicons_text);
  	icons.put("tga", R.drawable.fileicons_image);
  	// "backup.tgz" matches this key directly, while "backup.tar.gz" reaches the archive icon
  	// through "gz". Both forms end up with the same drawable.
  	icons.put("tgz", R.drawable.fileicons_archive);
  	icons.put("themepack", R.drawable.fileicons_archive);
  	icons.put("theme", R.drawable.fileicons_text);
  	icons.put("tiff", R.drawable.fileicons_image);
  	icons.put("tif", R.drawable.fileicons_image);
  	icons.put("tk", R.drawable.fileicons_text);
  	icons.put("tlrz", R.drawable.fileicons_archive);
  	icons.put("tlz", R.drawable.fileicons_archive);
  	icons.put("toc", R.drawable.fileicons_text);
  	// This is the only entry that uses the torrent drawable.
  	icons.put("torrent", R.drawable.fileicons_torrent);
  	icons.put("tpic", R.drawable.fileicons_image);
  	icons.put("tr", R.drawable.fileicons_text);
  	icons.put("ts", R.drawable.fileicons_video);
  	icons.put("tsv", R.drawable.fileicons_text);
  	icons.put("tta", R.drawable.fileicons_audio);
  	icons.put("ttc", R.drawable.fileicons_font);
  	icons.put("t", R.drawable.fileicons_text);
  	icons.put("ttf", R.drawable.fileicons_font);
  	icons.put("ttx", R.drawable.fileicons_text);
  	icons.put("txt", R.drawable.fileicons_text);
  	icons.put("txz", R.drawable.fileicons_archive);
  	icons.put("tzo", R.drawable.fileicons_archive);
  	icons.put("ufraw", R.drawable.fileicons_text);
  	icons.put("uil", R.drawable.fileicons_text);
  	icons.put("ui", R.drawable.fileicons_text);
  	icons.put("ult", R.drawable.fileicons_audio);
  	icons.put("uni", R.drawable.fileicons_audio);
  	icons.put("url", R.drawable.fileicons_web);
  	icons.put("ustar", R.drawable.fileicons_archive);
  	icons.put("vala", R.drawable.fileicons_text);
  	icons.put("vapi", R.drawable.fileicons_text);
  	icons.put("vcard", R.drawable.fileicons_text);
  	icons.put("vcf", R.drawable.fileicons_text);
  	icons.put("vcs", R.drawable.fileicons_text);
  	icons.put("vct", R.drawable.fileicons_text);
  	icons.put("vda", R.drawable.fileicons_image);
  	icons.put("vhdl", R.drawable.fileicons_text);
  	icons.put("vhd", R.drawable.fileicons_text);
  	icons.put("vivo", R.drawable.fileicons_video);
  	icons.put("viv", R.drawable.fileicons_video);
  	icons.put("vlc", R.drawable.fileicons_text);
  	icons.put("vob", R.drawable.fileicons_video);
  	icons.put("voc", R.drawable.fileicons_audio);
  	icons.put("vor", R.drawable.fileicons_doc);
  	icons.put("vrml", R.drawable.fileicons_text);
  	icons.put("vrm", R.drawable.fileicons_text);
  	icons.put("vsd", R.drawable.fileicons_doc);
  	icons.put("vss", R.drawable.fileicons_doc);
  	icons.put("vst", R.drawable.fileicons_image);
  	icons.put("vsw", R.drawable.fileicons_doc);
  	icons.put("v", R.drawable.fileicons_text);
  	icons.put("v", R.drawable.fileicons_text);
  	icons.put("vtt", R.drawable.fileicons_text);
  	icons.put("wav", R.drawable.fileicons_audio);
  	icons.put("wax", R.drawable.fileicons_audio);
  	icons.put("wb1", R.drawable.fileicons_sheet);
  	icons.put("wb2", R.drawable.fileicons_sheet);
  	icons.put("wb3", R.drawable.fileicons_sheet);
  	icons.put("wbmp", R.drawable.fileicons_image);
  	icons.put("wcm", R.drawable.fileicons_doc);
  	icons.put("wdb", R.drawable.fileicons_doc);
  	icons.put("webm", R.drawable.fileicons_video);
  	icons.put("wim", R.drawable.fileicons_web);
  	icons.put("wk1", R.drawable.fileicons_sheet);
  	icons.put("wk3", R.drawable.fileicons_sheet);
  	icons.put("wk4", R.drawable.fileicons_sheet);
  	icons.put("wks", R.drawable.fileicons_doc);
  	icons.put("wma", R.drawable.fileicons_video);
  	icons.put("wmf", R.drawable.fileicons_image);
  	icons.put("wmls", R.drawable.fileicons_text);
  	icons.put("wml", R.drawable.fileicons_text);
  	icons.put("wmv", R.drawable.fileicons_video);
  	icons.put("wmx", R.drawable.fileicons_audio);
  	icons.put("wp4", R.drawable.fileicons_doc);
  	icons.put("wp5", R.drawable.fileicons_doc);
  	icons.put("wp6", R.drawable.fileicons_doc);
  	icons.put("wpd", R.drawable.fileicons_doc);
  	icons.put("wpg", R.drawable.fileicons_image);
  	icons.put("wpl", R.drawable.fileicons_video);
  	icons.put("wpp", R.drawable.fileicons_doc);
  	icons.put("wps", R.drawable.fileicons_doc);
  	icons.put("wp", R.drawable.fileicons_doc);
  	icons.put("wri", R.drawable.fileicons_doc);
  	icons.put("wrl", R.drawable.fileicons_text);
  	icons.put("wsgi", R.drawable.fileicons_text);
  	icons.put("wv", R.drawable.fileicons_audio);
  	icons.put("wvc", R.drawable.fileicons_audio);
  	icons.put("wvp", R.drawable.fileicons_audio);
  	icons.put("wvx", R.drawable.fileicons_audio);
  	icons.put("wwf", R.drawable.fileicons_image);
  	icons.put("x3f", R.drawable.fileicons_image);
  	icons.put("xac", R.drawable.fileicons_sheet);
  	icons.put("xbel", R.drawable.fileicons_text);
  	icons.put("xbl", R.drawable.fileicons_text);
  	icons.put("xbm", R.drawable.fileicons_image);
  	icons.put("xcf", R.drawable.fileicons_image);
  	icons.put("xhtml", R.drawable.fileicons_text);
  	icons.put("xi", R.drawable.fileicons_audio);
  	icons.put("xlam", R.drawable.fileicons_archive);
  	icons.put("xla", R.drawable.fileicons_sheet);
  	icons.put("xlc", R.drawable.fileicons_sheet);
  	icons.put("xld", R.drawable.fileicons_sheet);
  	icons.put("xlf", R.drawable.fileicons_text);
  	icons.put("xliff", R.drawable.fileicons_text);
  	icons.put("xll", R.drawable.fileicons_sheet);
  	icons.put("xlm", R.drawable.fileicons_sheet);
  	icons.put("xlsb", R.drawable.fileicons_archive);
  	icons.put("xlsm", R.drawable.fileicons_archive);
  	icons.put("xlsx", R.drawable.fileicons_archive);
  	icons.put("xls", R.drawable.fileicons_sheet);
  	icons.put("xltm", R.drawable.fileicons_archive);
  	icons.put("xltx", R.drawable.fileicons_archive);
  	icons.put("xlt", R.drawable.fileicons_sheet);
  	icons.put("xlw", R.drawable.fileicons_sheet);
  	icons.put("xm", R.drawable.fileicons_audio);
  	icons.put("xmf", R.drawable.fileicons_audio);
  	icons.put("xmi", R.drawable.fileicons_text);
  	icons.put("xml", R.drawable.fileicons_text);
  	icons.put("xpi", R.drawable.fileicons_archive);
  	icons.put("xpm", R.drawable.fileicons_image);
  	icons.put("xps", R.drawable.fileicons_archive);
  	icons.put("xsd", R.drawable.fileicons_text);
  	icons.put("xslfo", R.drawable.fileicons_text);
  	icons.put("xsl", R.drawable.fileicons_text);
  	icons.put("xslt", R.drawable.fileicons_text);
  	icons.put("xspf", R.drawable.fileicons_text);
  	icons.put("xul", R.drawable.fileicons_text);
  	icons.put("xwd", R.drawable.fileicons_image);
  	icons.put("xz", R.drawable.fileicons_archive);
  	icons.put("yaml", R.drawable.fileicons_text);
  	icons.put("yml", R.drawable.fileicons_text);
  	icons.put("zabw", R.drawable.fileicons_text);
  	icons.put("zip", R.drawable.fileicons_archive);
  	icons.put("zoo", R.drawable.fileicons_archive);
  	// "FILE.Z" is lowercased to "z" before the lookup, so both cases of this extension share this
  	// single entry.
  	icons.put("z", R.drawable.fileicons_archive);

  }
}
