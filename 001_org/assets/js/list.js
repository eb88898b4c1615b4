// Page logic of the ROM list pages (ListPage, and SearchPage through search.js): the page's Java
// object "emuroms" fetches one page of ROMs (getList) and then calls listCallback() or errorCallback().
var PAGE_SIZE = 3; // the ROM server's page size (stubs/romserver RomServer.PAGE_SIZE)

function show(id, visible) {
	document.getElementById(id).className = visible ? 'show' : 'none';
}

function add(parent, tag, className, text) {
	var e = parent.appendChild(document.createElement(tag));
	e.className = className;
	e.textContent = text;
	return e;
}

function listCallback() {
	var roms = hprose.unserialize(emuroms.getResult());
	var base = emuroms.getBaseUrl();
	var list = document.getElementById('list');
	for (var i = 0; i < roms.length; i++) {
		var rom = roms[i];
		var li = list.appendChild(document.createElement('li'));
		li.appendChild(document.createElement('img')).src = new URL(rom.title_pic, base).href;
		add(li, 'div', 'title', rom.title);
		add(li, 'div', 'language', rom.game_lng);
		var stars = Math.round(rom.game_point / 2);
		add(li, 'div', 'rate', '\u2605\u2605\u2605\u2605\u2605'.substring(0, stars) + '\u2606\u2606\u2606\u2606\u2606'.substring(stars));
		li.onclick = (function (rom) {
			return function () {
				emuroms.openDetailPage(String(rom.id), String(rom.title), String(rom.title_pic), String(rom.game_lng), rom.game_point / 2);
			};
		})(rom);
	}
	show('loading', false);
	show('load_more', roms.length >= PAGE_SIZE);
	show('no_more_result', roms.length == 0);
}

function loadmore() {
	show('load_more', false);
	show('loading', true);
	emuroms.setPage(emuroms.getPage() + 1);
	emuroms.getList();
}

function errorCallback() {
	show('loading', false);
	show('no_connection', true);
}

function retry() {
	show('no_connection', false);
	show('loading', true);
	emuroms.getList();
}

emuroms.getList();
