package stub.server;

import android.view.ViewGroup;
import android.widget.TextView;

import com.lantalix.zjccy.MainActivity;
import com.wellenex.skin.opt.ad.AdDownloadDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ad.core.base.net.ApiFactory;

/**
 * The app's start here (README: mvn -B -q test -Dtest=StartApp): starts the stand-in server on
 * this machine with two tasks, points the app's API setting at it, launches MainActivity under
 * Robolectric and prints what its screen shows. The first load stores the server's new tasks;
 * coming back to the app shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AdStubServer server = new AdStubServer().start();
        server.createTask(10, 5);
        server.createTask(20, 0);
        ApiFactory.setEnvironment(server.url());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView text = (TextView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        Looping.until(() -> AdDownloadDao.getAllTasks().size() == 2);
        System.out.println("== first start ==\n" + text.getText());
        controller.pause().stop().restart().start().resume();
        Looping.until(() -> text.getText().toString().split("\n").length == 3);
        System.out.println("== back in the app ==\n" + text.getText());
        server.stop();
    }
}
