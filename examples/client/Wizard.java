import com.brinera.essbase.dmf.client.DialogHelpFactory;
import com.brinera.essbase.dmf.client.IDialogHelp;
import com.brinera.essbase.dmf.client.IPageInfo;
import com.brinera.essbase.dmf.client.IPageItem;

import java.io.File;
import java.nio.file.Files;

/**
 * A client's wizard in short: takes the build template of the registered algorithm Logit from the
 * cube-server stand-in, fills it page by page, prints the finished task and hands it to
 * createModel. Argument: a home directory for the stand-in.
 */
public class Wizard {
  public static void main(String[] args) throws Exception {
    host.CubeServer.start(args[0], new String[] {"examples/datamining/Sample.Basic.csv"});
    host.CubeServer.request("registerAlgorithm Logit com.brinera.essbase.algorithms.Logit");
    String printed = host.CubeServer.request("getAlgorithmTemplate Logit build");
    IDialogHelp help = DialogHelpFactory.getDialogHelpInstance(true);
    // The reply carries text around the template, so only the span from the first "<task" through
    // the end of the last "</task>" is kept; 7 is the length of "</task>".
    help.setTemplate(printed.substring(printed.indexOf("<task"), printed.lastIndexOf("</task>") + 7));
    for (int p = 0; p < help.getPageCount(); p++) {
      IPageInfo page = help.getPageInfo(p);
      String name = page.getName();
      // The expression is picked by the end of the page name. Pages whose names end otherwise get
      // null and keep their template values.
      String expression = name.endsWith("Predictor") ? "{[x1],[x2]}"
        : name.endsWith("Target") ? "{[y]}" : name.endsWith("Sequence") ? "[Case].Members" : null;
      for (int i = 0; i < page.getItemCount(); i++) {
        IPageItem item = page.getPageItem(i);
        // Only an editable item named Expression takes the value, so read-only and other items on
        // the same page stay untouched.
        if (expression != null && item.isEditable() && item.getName().equals("Expression"))
          item.setValue(expression);
      }
      // Each page is checked after it is filled, so "(incomplete)" marks a page the chosen
      // expressions did not satisfy.
      System.out.println("page " + p + ": " + page.getTitle() + (help.isPageComplete(p) ? "" : " (incomplete)"));
    }
    help.setCubeName("Sample.Basic");
    help.setModelName("wizard");
    File task = new File(args[0], "wizard.xml");
    // The task goes to a file because createModel takes it by path after "@".
    Files.write(task.toPath(), help.getTemplate().getBytes("UTF-8"));
    System.out.println(help.getMaxLTemplate());
    System.out.println(host.CubeServer.request("createModel Logit wizard Sample.Basic @" + task));
  }
}
