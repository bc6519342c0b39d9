/*
 * Shows a project's links in three lists (unused, broken and missing) and lets the user delete
 * unused link files or point broken and missing links at files on disk. A link can be fixed one at
 * a time with a file chooser, or in bulk by searching a chosen folder for files whose names match.
 * The constructor keeps the caller's own lists, and every action removes what it handled from them
 * and then refreshes its field. Bulk work runs through LongOperation, which needs the dialog that
 * open() creates. The last folder and file picked are kept to seed the next chooser.
 */
package fenroNix.common;

import com.calveria.ab.asim.Activator;
import com.calveria.eclipse.dialogs.HLine;
import com.calveria.eclipse.dialogs.ListField;
import com.calveria.swt.actions.Action;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;

import util.common.SystemUtil;

public class RestoreImplementationRefWizard {

	private IProject project;

	private List<URI> unreferencedUriLinkList;
	private List<URI> brokenLinkList;
	private List<URI> missingLinkList;
	
	/**
	 * Only the references are stored, so removals made by the actions show up in the lists the
	 * caller passed in.
	 */
	public RestoreImplementationRefWizard(IProject project, List<URI> unreferencedUriLinkList, List<URI> brokenLinkList, List<URI> missingLinkList) {
		this.unreferencedUriLinkList=unreferencedUriLinkList;
		this.brokenLinkList=brokenLinkList;
		this.missingLinkList=missingLinkList;
		this.project=project;
	}

    /**
     * Runs a runnable inside the progress dialog, so dialog must already be set by open(). Any
     * exception is shown and logged through StatusManager rather than rethrown. This includes a
     * RuntimeException that wraps a CoreException from a subclass.
     */
    protected abstract class LongOperation implements IRunnableWithProgress {
        public void perform(boolean cancelable) {
            try {
                dialog.run(cancelable, false, this);
            } catch (Exception e) {
            	StatusManager.getManager().handle(new Status(IStatus.ERROR, 
            			"com.calveria.ab.asim", null, e), StatusManager.SHOW | StatusManager.LOG);            	
            }
        }
    }

    /**
     * Null until open() builds it; each LongOperation reads it when perform is called.
     */
    protected DialogWithProgress dialog;
    
	/**
	 * Builds the three list fields and their actions, then creates and opens the dialog that holds
	 * them.
	 */
	public void open() {

		ListField<URI> unreferencedUriLinkListField = new ListField<URI>
			("Unused Links", unreferencedUriLinkList){ 
			@Override
			public String getText(URI element) {
				// Lists show only the last segment of each link's path.
				return URIUtil.toPath(element).toFile().getName();
			}};
		unreferencedUriLinkListField.setTooltip("Unreferenced Link");
		unreferencedUriLinkListField.setMultiple(true);
		unreferencedUriLinkListField.setNumLines(6);
		unreferencedUriLinkListField.addAction(new Action.Stub("Remove"){
			@Override
			public void run(){
				// Only the single URI that getSelection returns is acted on, even though the field
				// allows multiple selection.
				URI uri=unreferencedUriLinkListField.getSelection();
				if (uri==null) return;
				try {
					// Deletes the workspace file at the link path with force set; the list entry
					// is dropped only if the delete succeeds.
					project.getFile(uri.getPath()).delete(true,new NullProgressMonitor());				
					unreferencedUriLinkList.remove(uri);
					unreferencedUriLinkListField.setValue(unreferencedUriLinkList);
				} catch (CoreException e) {
					e.printStackTrace();
					SystemUtil.aSimErrorDialog("Error during remove operation of link \""+uri.getPath()+"\"", e);
				} 				
			}
			@Override
			public int getVisibility(){
				URI uri=unreferencedUriLinkListField.getSelection();
				// Grays the action while nothing is selected, so run's null check is a second
				// guard.
				if (uri==null) return VISIBLE | GRAYED;
				return VISIBLE;
			}
		});
		unreferencedUriLinkListField.addAction(new Action.Stub("Remove All",null,Action.ALWAYS_ENABLED){
			@Override
			public void run(){
				// An empty list skips the confirmation question entirely.
				if (unreferencedUriLinkList.isEmpty()) return;
				if (SystemUtil.eINSTANCE.openQuestionDialog("Remove all link files",
						"You will remove all unused link files.\n Do you want to continue ?")
						) {
				    new LongOperation() {public void run(IProgressMonitor monitor) 
				    		throws InvocationTargetException,InterruptedException {
							try {
								// CoreException is wrapped because run may throw only the two
								// declared exceptions; perform reports it.
								remove(project,monitor);
							} catch (CoreException e) {
								throw new RuntimeException(e);
							}
				    	}
				    }.perform(true);
					// Refreshes after perform returns whatever the outcome, showing only the
					// entries remove did not take out.
					unreferencedUriLinkListField.setValue(unreferencedUriLinkList);
				}
			}
		});
		
		
		final ListField<URI> brokenLinkListField = new ListField<URI>
			("Broken Links", brokenLinkList){ 
			@Override
			public String getText(URI element) {
				return URIUtil.toPath(element).toFile().getName();
			}};
		brokenLinkListField.setTooltip("Links with undefined target");
		brokenLinkListField.setMultiple(true);
		brokenLinkListField.setNumLines(6);
		brokenLinkListField.addAction(new Action.Stub("Restore"){
			@Override
			public void run(){
				URI uri=brokenLinkListField.getSelection();
				if (uri==null) return;
				// Proposes the link's own file name in the chooser.
				String filePath = getFilePath(project.getFile(uri.getPath()).getName());
				// Null means the chooser was cancelled; the initial empty value means no usable
				// display was found.
				if (filePath==null || filePath.isEmpty()) return;
				File file=new File(filePath);
				if (!file.exists()) {
					SystemUtil.aSimErrorDialog("File \""+file.getAbsolutePath()+"\" does not exist" , null);	
					return;
				} else  if (!file.isFile()) {
					SystemUtil.aSimErrorDialog("File \""+file.getAbsolutePath()+"\" is not a valid file" , null);	
					return;
				}
				IFile localFile = project.getFile(uri.getPath());
					try {
						// REPLACE lets the link be recreated in place. On failure only the stack
						// trace is printed and the entry stays in the list.
						localFile.createLink(file.toURI(), IResource.REPLACE, new NullProgressMonitor());
							brokenLinkList.remove(uri);
							brokenLinkListField.setValue(brokenLinkList);
					} catch (CoreException e) {
						e.printStackTrace();
					}
			}
			@Override
			public int getVisibility(){
				URI uri=brokenLinkListField.getSelection();
				if (uri==null) return VISIBLE | GRAYED;
				return VISIBLE;
			}
		});
		brokenLinkListField.addAction(new Action.Stub("Restore All",null,Action.ALWAYS_ENABLED){
			@Override
			public void run(){
				if (brokenLinkList.isEmpty()) return;
				// Null when the user cancels the folder chooser, in which case nothing runs.
				final String directory = getSourceFolderPath();
				if (directory!=null) {
					    new LongOperation() {public void run(IProgressMonitor monitor) 
					    		throws InvocationTargetException,InterruptedException {
								try {
									restoreLink(project,directory,brokenLinkList,monitor);
								} catch (CoreException e) {
									throw new RuntimeException(e);
								}
					    	}
					    }.perform(true);
						brokenLinkListField.setValue(brokenLinkList);
				}
			}
		});
		

		
		ListField<URI> missingLinkListField = new ListField<URI>
		("Missing links", missingLinkList){ 
		@Override
		public String getText(URI element) {
			return URIUtil.toPath(element).toFile().getName();
		}};
		missingLinkListField.setTooltip("Missing links referenced by an Implementation");
		missingLinkListField.setMultiple(false);
		missingLinkListField.setNumLines(6);
		missingLinkListField.addAction(new Action.Stub("Restore"){
			public void run(){
				URI uri=missingLinkListField.getSelection();
				if (uri==null) return;
				// Missing links get no proposed file name.
				String filename=getFilePath(null);
				if (filename==null || filename.isEmpty()) return;
				File file=new File(filename);
				if (!file.exists()) {
					SystemUtil.aSimErrorDialog("File \""+file.getAbsolutePath()+"\" does not exist" , null);	
					return;
				} else  if (!file.isFile()) {
					SystemUtil.aSimErrorDialog("File \""+file.getAbsolutePath()+"\" is not a valid file" , null);	
					return;
				}
				IFile localFile = project.getFile(uri.getPath());
					try {
						localFile.createLink(file.toURI(), IResource.REPLACE, new NullProgressMonitor());
							missingLinkList.remove(uri);
							missingLinkListField.setValue(missingLinkList);
					} catch (CoreException e) {
						e.printStackTrace();
					}
			}
			@Override
			public int getVisibility(){
				URI uri=missingLinkListField.getSelection();
				if (uri==null) return VISIBLE | GRAYED;
				return VISIBLE;
			}
		});
		missingLinkListField.addAction(new Action.Stub("Restore All",null,Action.ALWAYS_ENABLED){
			@Override
			public void run(){
				if (missingLinkList.isEmpty()) return;
				final String directory = getSourceFolderPath();
				if (directory!=null) {
					    new LongOperation() {public void run(IProgressMonitor monitor) 
					    		throws InvocationTargetException,InterruptedException {
								try {
									restoreLink(project,directory,missingLinkList,monitor);
								} catch (CoreException e) {
									throw new RuntimeException(e);
								}
					    	}
					    }.perform(true);
					    missingLinkListField.setValue(missingLinkList);
				}
			}
		});
		

		// Fields appear in the order given, with an HLine after the unused-links field.
		dialog=new DialogWithProgress(null,"AutosarBuilder","Restore implementation references",
				"Clean the project by removing unused links, repare broken links by providing new target,create and resolved missing links.",
				unreferencedUriLinkListField,
				new HLine(),
				brokenLinkListField,
				missingLinkListField);
		// A single Close button; all work is done through the list actions.
		dialog.setButtonLabels(new String[]{"Close"});
		dialog.open();
	}

	/**
	 * Deletes each unused link in turn and removes it through the iterator, so the list shrinks as
	 * it goes. The first CoreException stops the loop, and the failing entry and every later one
	 * stay in the list. uri is kept outside the loop so the error message can name the link that
	 * failed.
	 */
	private IStatus remove(IProject project, IProgressMonitor monitor) throws CoreException {
		URI uri=null;
		try {			
			for (Iterator<URI> iterator = unreferencedUriLinkList.iterator(); iterator.hasNext();) {
				uri = iterator.next();
				project.getFile(uri.getPath()).delete(true, monitor);
				iterator.remove();
			}
		} catch (CoreException e) {
			e.printStackTrace();
			return SystemUtil.aSimErrorDialog("Error during remove operation of link \""+uri.getPath() , null);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Pairs one link with every file found under the search folder whose name matches its key.
	 */
	private class LinkDescriptor	{	
		protected URI linkUri;
		protected List<File> targetList = new ArrayList<File>();
		public LinkDescriptor(URI linkUri) {
			this.linkUri = linkUri;
		}
	}
	
	/**
	 * Keys each link by the file name of its current location, searches the folder tree for files
	 * of that name, and relinks each link that got a hit to the first candidate. For example, take
	 * links whose targets are x.c and y.h. If the search finds src/x.c and old/x.c but no y.h, the
	 * x.c link points to whichever of the two listFiles returned first. The y.h link stays in the
	 * list.
	 */
	private IStatus restoreLink(IProject project,String directory,List<URI> brokenLinkList, IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("Restore links",3);
		File root=new File(directory);
        if (!root.exists()) {    		           
            return SystemUtil.aSimErrorDialog("Folder \""+root.getAbsolutePath()+"\" does not exist" , null);
        }
        if (!root.isDirectory()) {        
            return SystemUtil.aSimErrorDialog("Folder \""+root.getAbsolutePath()+"\" is not a valid folder" , null);
        }
		// Links are matched to candidate targets by file name
		Map<String, LinkDescriptor> linkDescriptorMap = new HashMap<String, LinkDescriptor>();
		for (Iterator<URI> iterator = brokenLinkList.iterator(); iterator.hasNext();) {
			URI uri = iterator.next();
			IFile localFile = project.getFile(uri.getPath());
			// The map key is the file name of the link's current target location, which can differ
			// from the link's own name. The location is relative when it rests on an undefined
			// path variable.
			File targetFile = URIUtil.toPath(localFile.getLocationURI()).toFile();
			// When two links have targets with the same file name, the later put replaces the
			// earlier one, so only that link can be restored in this pass.
			linkDescriptorMap.put(targetFile.getName(), new LinkDescriptor(uri));
		}		
		// Fills each descriptor's targetList in place; the map itself is not changed.
		findMatchingFiles(root, linkDescriptorMap,monitor);
		monitor.worked(1);		
		for (Iterator<String> iterator = linkDescriptorMap.keySet().iterator(); iterator.hasNext();) {
			String filename = iterator.next();
			LinkDescriptor linkDescriptor=linkDescriptorMap.get(filename);
			IFile localFile = project.getFile(linkDescriptor.linkUri.getPath());
			// Links with no candidate are left untouched and stay in the list for another try.
			if (!linkDescriptor.targetList.isEmpty()) {
				localFile.createLink(linkDescriptor.targetList.get(0).toURI(), IResource.REPLACE, new SubProgressMonitor(monitor, 1));
				brokenLinkList.remove(linkDescriptor.linkUri);
			}
		}
		monitor.done();	
		return Status.OK_STATUS;
	}
	
	/**
	 * Walks the tree depth first and appends each regular file whose exact, case-sensitive name is
	 * a map key. A null from listFiles (an unreadable folder or a non-directory) ends that branch.
	 * Cancellation is checked before each child, and every enclosing level checks again on its
	 * next child, so the whole walk unwinds.
	 */
	private void findMatchingFiles(File folder, Map<String, LinkDescriptor> linkDescriptorMap,IProgressMonitor monitor) {
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (monitor!=null && monitor.isCanceled()) {
				return;
			}
            if (child.isFile()) {
    			if (linkDescriptorMap.containsKey(child.getName())) {
    				LinkDescriptor linkDescriptor = linkDescriptorMap.get(child.getName());
            		linkDescriptor.targetList.add(child);
            	}
            } else if (child.isDirectory()) {
            	findMatchingFiles(child, linkDescriptorMap,monitor);
            }
        }
	}
	
	/**
	 * Opens the directory chooser on the UI thread with syncExec and passes the result out through
	 * a one-element array, because the anonymous Runnable cannot assign a local. The result is the
	 * initial empty string when there is no live display, or null on cancel.
	 */
	private String getSourceFolderPath() {
		Display display = Activator.getInstance().getWorkbench().getDisplay();
		final String[] sourceFolder = new String[] {""};
		if (display!=null && !display.isDisposed()) {
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					if (display.isDisposed()) return;
					DirectoryDialog fd = new DirectoryDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN);
					fd.setText("Source Folder Selection");
					fd.setMessage("Files will be searched starting from this source folder");
					// Starts in the folder chosen last time, if any.
					if (lastDir!=null) {
						fd.setFilterPath(lastDir);
					}
					String dirName =  fd.open();
					sourceFolder[0]=dirName;
					if (dirName!=null) {
						lastDir=dirName;
					}
				}
			});
		}
		return sourceFolder[0];		
	}
	
	/**
	 * Remembered only for the lifetime of this instance; updated on each confirmed folder choice.
	 */
	private String lastDir=null;

	/**
	 * Same UI-thread pattern as getSourceFolderPath, but with a file chooser. A non-empty
	 * defaultFileName is proposed as the name.
	 */
	private String getFilePath(final String defaultFileName) {
		Display display = Activator.getInstance().getWorkbench().getDisplay();
		final String[] file = new String[] {""};
		if (display!=null && !display.isDisposed()) {
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					if (display.isDisposed()) return;
					FileDialog fd = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN);
					fd.setText("Source File Selection");
					if (defaultFileName!=null && !defaultFileName.isEmpty()) {
						fd.setFileName(defaultFileName);
					}
					if (lastFile!=null) {
						// lastFile holds the full path of the previous pick, and that path is used
						// as the filter path.
						fd.setFilterPath(lastFile);
					}
					String fileName =  fd.open();
					file[0]=fileName;
					if (fileName!=null) {
						lastFile=fileName;
					}
				}
			});
		}
		return file[0];		
	}
	
	/**
	 * Set only when the user confirms a file, so a cancel keeps the previous starting point.
	 */
	private String lastFile=null;
}
