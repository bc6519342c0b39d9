package elnonex.fileManager.common;

import elnonex.view.common.ElnoNex;

import core.common.asimDocumentGeneration.TestDescription;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * This class manage files opening of log file and scenario file in an editor for
 * the view @see ElnoNex
 *
 */
public class FileManager
{
	/**
	 * Every open is refused while this view reports an analysis is running.
	 */
	ElnoNex elnoNex;	// Pointer on ElnoNex (the view)

	/**
	 * Constructor
	 * @param elnoNex ElnoNex
	 */
	public FileManager(ElnoNex elnoNex)
	{
		this.elnoNex = elnoNex;
	}

	/**
	 * Open a log file as a editor in the Eclipse environment
	 * @param selection selection only open if it's a TreeObject
	 * @see TreeObject
	 */
	public void openLogFile(ISelection selection)
	{
		// During an analysis nothing is opened; the user gets an information message instead.
		if (!elnoNex.isAnalyseRunning())
		{
			// Get the selected element (file name)
			Object selectedObject = ((IStructuredSelection) selection).getFirstElement();

			File file = null;
			int line = 0;
	
			// Only tree nodes can be opened. Any other selection leaves file null and returns
			// silently.
			if (selectedObject instanceof ElnoNex.TreeObject)
			{
				ElnoNex.TreeObject treeObject = ((ElnoNex.TreeObject) selectedObject);
				String asimLogPath = treeObject.getLogPath();
				// A node without its own log path is an error/warning entry, so its parent's log
				// is opened instead.
				if (asimLogPath != null)
				{
					// Get the root (simulation)
					file = new File(asimLogPath);
				}
				else
				{
					// Get the error/warning (get it's parent)
					file = new File(treeObject.getParent().getLogPath());
				}

				// This line number is only used to place the selection when it is above 0.
				line = treeObject.getLineNumber();	// Set the line number
			}
	
			if (file == null)
				return;
	
			openFile(file, line);
		}
		else
		{
			elnoNex.showInformation("A log file can not be open during "
				+ "simulation analysis.");
		}
	}

	/**
	 * Open a scenario file as a editor in the Eclipse environment
	 * @param selection selection only open if it's a TreeObject
	 * @see TreeObject
	 * @param scenarioList list of open scenario
	 */
	public void openScenarioFile(ISelection selection, List<String> scenarioList)
	{
		if (!elnoNex.isAnalyseRunning())
		{
			// Get the selected element (file name)
			Object selectedObject = ((IStructuredSelection) selection).getFirstElement();
			int line = 0;
			String testScenarioFilePath = null;
			String scenarioOpened = null;
			File openedScenarioFile = null;
	
			if (selectedObject instanceof ElnoNex.TreeObject)
			{
				ElnoNex.TreeObject treeObject = (ElnoNex.TreeObject) selectedObject;
				TestDescription.TestSuite.TestCase.Scenario scenario = treeObject.getScenario();
	
				line = scenario.getLine();

				testScenarioFilePath = scenario.getPath();

				File f = new File(testScenarioFilePath);
				String fileName = f.getName();
				// Test if this scenario is open
				for (Iterator<String> scenarioIter = scenarioList.iterator() ; scenarioIter.hasNext() ; )
				{
					scenarioOpened = scenarioIter.next();
					// Matching is by string suffix, and the first entry in scenarioList that ends
					// with the file name is used.
					if (scenarioOpened.endsWith(fileName))
					{
						openedScenarioFile = new File(scenarioOpened);
						break;
					}
				}
	
				// A scenario that is not in scenarioList is not opened, and no message is shown.
				if (openedScenarioFile == null)
					return;

				if (openedScenarioFile.exists())
				{
					openFile(openedScenarioFile, line);
				}
				else
				{
					// It could be a link
					IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
					// If the path does not exist on disk, it may be a linked workspace resource.
					// The file opens only when exactly one linked resource maps to this location.
					IFile[] filesAtLocation = root.findFilesForLocationURI(openedScenarioFile.toURI());
		
					if (filesAtLocation.length == 1 && filesAtLocation[0].isLinked())
					{
						openFile(new File(filesAtLocation[0].getLocationURI()), line);
					}
				}
			}
		}
		else
		{
			elnoNex.showInformation("A scenario file can not be open during "
				+ "simulation analysis.");
		}
	}

	/**
	 * Open the file in the editor 
	 * @param file file to open
	 * @param line line to scroll
	 */
	private void openFile(final File file, final int line)
	{
		// Run the editor opening on the UI thread
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// syncExec blocks the caller until the editor is open, so this may be called from a non-UI
		// thread.
		display.syncExec(new Runnable()
		{
		    public void run()
		    {
				IFileStore fileStore = EFS.getLocalFileSystem().getStore(file.toURI());
			      
				IWorkbenchWindow window = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow();
				IWorkbenchPage page = window.getActivePage();
		
				try
				{
					IEditorPart openedEditor = IDE.openEditorOnFileStore(page, fileStore);
					if (openedEditor instanceof ITextEditor)
					{
						ITextEditor textEditor = (ITextEditor) openedEditor;
						IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());

						// An out-of-range line raises BadLocationException, which leaves the
						// editor open without a highlight or selection.
						try
						{
							int offset = 0;
							int length = 0;

							if (openedEditor instanceof ITextEditor)
							{
								// IDocument numbers lines from 0, so line is used as a zero-based
								// index. Line 0 keeps offset and length at 0, which places the
								// cursor at the start.
								if (line > 0)
								{
									offset = document.getLineOffset(line);
									// getLineLength counts the line delimiter, and the subtraction
									// drops one character of it from the highlight.
									length = document.getLineLength(line) - 1;
								}
							}
							textEditor.setHighlightRange(offset, length, false);
							textEditor.selectAndReveal(offset, length);
						}
						catch (BadLocationException e)
						{
						}
					}
				}
				catch (PartInitException e)
				{
					// A file the editor cannot open is reported to the user rather than thrown.
					elnoNex.showError("Enable to open file " + file.toString());
				}
		    }
		});
	}
}
