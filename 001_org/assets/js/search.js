// The search page runs the list page's logic: its Java object answers under the same name, emuroms.
document.body.appendChild(document.createElement('script')).src = 'js/list.js';
