/*
 * A quick-settings tile that shows and toggles PlaybackService.playing, starting the current mount
 * with playMount or stopping through requestStop.
 */
package fm.anon.player;

import android.service.quicksettings.Tile;

import fm.anon.shitkit.TileServiceBase;

public class TilePlayService extends TileServiceBase {

    @Override
    public void onStartListening() {
        Tile tile = getQsTile();
        tile.setState(PlaybackService.playing ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
        super.onStartListening();
    }

    @Override
    public void onClick() {
        // The tile changes state at once, before the service acts on the request.
        Tile tile = getQsTile();
        if (!PlaybackService.playing) {
            tile.setState(Tile.STATE_ACTIVE);
            PlaybackService.playMount(this, null);
        } else {
            tile.setState(Tile.STATE_INACTIVE);
            PlaybackService.requestStop(this);
        }

        tile.updateTile();

        super.onClick();
    }
}
