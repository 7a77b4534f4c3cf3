package app.bratator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TasksActivity extends AppCompatActivity {

    //Переменные для обновления тулбара
    Toolbar toolbar;

    static ArrayList <String> TASK_TYPE, TASK_PUBLICATION, TASK_LIKES_READY, TASK_LIKES_FINISH, TASK_ID, TASK_DATE, TASK_TIME;
    ListView LISTVIEW;
    static String TEXT_TYPE = "", DEL_NUM = ""; //Данные о задании (текст типа, id для удаления задания)
    static int DEL_POS; //позиция выбранного задания (для удаления задания)
    ImageView SadIcon;
    TextView SadText;
    ProgressBar loading;
    TaskListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks);

        //Задаем тулбар страницы и его параметры -----------------------------------------------------------------------------------
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); //Присваиваем тулбар нашей activity
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.icon_arrow_back));
        toolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });

        //Проверяем значение глобальной переменной имени пользователя ----
        if (WelcomeActivity.INST_USERNAME.trim().isEmpty()) {
            SharedPreferences mSettings = getSharedPreferences(WelcomeActivity.SET, Context.MODE_PRIVATE);
            if (mSettings.contains(WelcomeActivity.KEY)) { //если сохранение авторизации было пройдено
                WelcomeActivity.INST_USERNAME = mSettings.getString(WelcomeActivity.KEY, ""); //присваиваем значение из настроек
            } else {
                WelcomeActivity.LOGOUT = true; //иначе обнуляем профиль пользователя и переходим на страницу авторизации
                startActivity(new Intent(TasksActivity.this, WelcomeActivity.class));
            }
        }

        //Задаем параметры для списка всех заданий, каждый элемент которого является отдельным заданием --------------------
        SadIcon = findViewById(R.id.sad_icon);
        SadText = findViewById(R.id.txt_noTasks);
        LISTVIEW = findViewById(R.id.listView);
        loading = findViewById(R.id.loading);

        if (WelcomeActivity.FULL_APP) { //если версия приложения - полная
            final RequestQueue requestQueue = Volley.newRequestQueue(this); //очередь запросов для получения списка заданий
            StringRequest postRequest = new StringRequest(Request.Method.POST, "http://tasks-api.example/app/tasks.php",
                    response -> {
                        try {
                            //Парсим JSON ответ и заполняем по нему списки с информацией о каждом из заданий
                            PostParseTasks(response);

                            //Отображаем список на экране с помощью адаптера (заново для обновления списка, если пользователь удалил/добавил новое задание)
                            LISTVIEW.setAdapter(null);
                            listAdapter = new TaskListAdapter();
                            LISTVIEW.setAdapter(listAdapter);

                            //Обновляем количество всех заданий
                            toolbar.setSubtitle("Всего заданий: " + LISTVIEW.getAdapter().getCount());
                            loading.setVisibility(View.INVISIBLE);
                            //специальное сообщение при отсутствии заданий, чтобы пользователь понимал, что нужно добавить задание
                            if (LISTVIEW.getAdapter().getCount() <= 0) {
                                SadIcon.setVisibility(View.VISIBLE);
                                SadText.setVisibility(View.VISIBLE);
                                toolbar.setSubtitle("Список всех заданий");
                            } else { //иначе заголовок
                                //Диалоговое окно "оцените приложение", если пользователь еще не оценивал
                                if (!WelcomeActivity.USER_ISRATE && !TasksActivity.this.isFinishing()) {
                                    ShowRateAppDialog();
                                }
                                SadIcon.setVisibility(View.INVISIBLE);
                                SadText.setVisibility(View.INVISIBLE);
                            }

                            //-------------обработчик нажатий на строку из списка заданий (задание)
                            LISTVIEW.setOnItemClickListener((parent, view, position, id) -> {
                                //Задаем глобальным переменным данные по выбранному заданию
                                DEL_NUM = TASK_ID.get(position); //установка id задания для удаления
                                DEL_POS = position; //установка позиции задания для удаления

                                //ПРОВЕРКА ДАННЫХ ПЕРЕД СРАБАТЫВАНИЕМ УДАЛЕНИЯ ЗАДАНИЯ (чтобы избежать ошибок, возникающих из-за рассинхрона списка и полученных данных) -----------------------------------------------
                                if (DEL_POS >= 0 && LISTVIEW.getAdapter().getCount() > 0 && TASK_TYPE.size() > DEL_POS
                                        && LISTVIEW.getAdapter().getCount() > DEL_POS && TASK_TYPE.size() == LISTVIEW.getAdapter().getCount()) {

                                    //всплывающее окно с подтверждением удаления задания (при нажатии "Да" запускаем DeleteSnackListener)
                                    Snackbar.make(view, "Хотите удалить задание?\nПотраченные алмазы будут утеряны", Snackbar.LENGTH_LONG)
                                            .setAction("Да", new DeleteSnackListener()).show();
                                }
                            });

                        } catch (JSONException e) {
                            Snackbar.make(findViewById(android.R.id.content), "Ошибка обработки списка заданий!", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                            loading.setVisibility(View.INVISIBLE);
                        }
                        requestQueue.stop(); //останавливаем работу объекта для отправки запросов
                    },
                    error -> {
                        Snackbar.make(findViewById(android.R.id.content), "Ошибка получения списка заданий!", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                        loading.setVisibility(View.INVISIBLE);
                        requestQueue.stop();
                    }
            ) {
                @Override
                protected Map<String, String> getParams()  {
                    Map<String, String> map = new HashMap<>();
                    map.put("action", "get_tasks"); //получаем список заданий
                    map.put("id_app", WelcomeActivity.USER_APP_ID); //id приложения
                    map.put("id_inst", WelcomeActivity.INST_USERNAME); //имя пользователя
                    map.put("version", "2.6"); //версия приложения
                    map.put("signature", WelcomeActivity.getRandomString()); //случайная сигнатура
                    return map;
                }
            };
            requestQueue.add(postRequest); //добавляем запрос в очередь, чтобы начать работу с ним и получить данные
        } else { //если версия приложения - демонстрационная
            SadIcon.setVisibility(View.VISIBLE);
            SadText.setVisibility(View.VISIBLE);
            loading.setVisibility(View.INVISIBLE);
        }
    }

    //All PostParseTasks methods---------------------------------------------------------------------------------------------------------
    private static void PostParseTasks(String response) throws JSONException {
        //получаем список JSON массив заданий
        JSONArray jsonArray = new JSONArray(response);

        //создаем новые пустые списочные массивы
        TASK_TYPE = new ArrayList<>();
        TASK_PUBLICATION = new ArrayList<>();
        TASK_DATE = new ArrayList<>();
        TASK_TIME = new ArrayList<>();
        TASK_ID = new ArrayList<>();
        TASK_LIKES_READY = new ArrayList<>();
        TASK_LIKES_FINISH = new ArrayList<>();

        //проходим по массиву с заданиями (каждое задание записываем отдельным объектом в виде JSON)
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = (JSONObject) jsonArray.get(i);
            //Добавляем полученные данные в списочные массивы
            TASK_TYPE.add(json.get("Type").toString());
            TASK_PUBLICATION.add(json.get("Publication").toString());
            TASK_DATE.add(json.get("Date").toString());
            TASK_TIME.add(json.get("Time").toString());
            TASK_ID.add(json.get("Num").toString());
            TASK_LIKES_READY.add(json.get("Ready").toString());
            TASK_LIKES_FINISH.add(json.get("Finish").toString());
        }
    }
    //All PostParseTasks methods---------------------------------------------------------------------------------------------------------

    //-------ALL def sub-functions (ДИАЛОГОВОЕ ОКНО "оцените приложение" ------------------------------------------------
    private void ShowRateAppDialog() {
        //Диалог оценки приложения
        AlertDialog.Builder rateAppDialog = new AlertDialog.Builder(TasksActivity.this);
        View rateApp = getLayoutInflater().inflate(R.layout.rateapp, null);

        final Button button_rateNo = rateApp.findViewById(R.id.button_rateNo); //кнопка отказа при оценке приложения
        final Button button_rateYes = rateApp.findViewById(R.id.button_rateYes); //кнопка принятия оценки приложения

        rateAppDialog.setView(rateApp);
        rateAppDialog.setCancelable(false); //окно нельзя закрыть без нажатия одной из кнопок
        rateAppDialog.create();
        final AlertDialog rateAppDialog2 = rateAppDialog.show();
        Objects.requireNonNull(rateAppDialog2.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //Обработчики нажатий
        button_rateNo.setOnClickListener(v -> {
            WelcomeActivity.USER_ISRATE = true;
            rateAppDialog2.dismiss();
        });

        //согласие на оценку приложения
        button_rateYes.setOnClickListener(v -> {
            //открываем страницу оценки продвигаемого приложения
            MainActivity.openAppRating(TasksActivity.this, WelcomeActivity.GET_PACKAGE);
            //сообщаем серверу, что оценку больше не нужно предлагать
            final RequestQueue requestQueue = Volley.newRequestQueue(TasksActivity.this);
            StringRequest postRequest = new StringRequest(Request.Method.POST, "http://tasks-api.example/app/promo.php",
                    response -> {
                        requestQueue.stop();
                    },
                    error -> {
                        requestQueue.stop();
                    }
            ) {
                @Override
                protected Map<String, String> getParams()  {
                    Map<String, String> map = new HashMap<>();
                    map.put("action", "no_more_rate"); //больше не предлагать оценку
                    map.put("id_app", WelcomeActivity.USER_APP_ID); //id приложения
                    map.put("id_inst", WelcomeActivity.INST_USERNAME); //имя пользователя
                    map.put("version", "2.6"); //версия приложения
                    map.put("signature", WelcomeActivity.getRandomString()); //случайная сигнатура
                    return map;
                }
            };
            requestQueue.add(postRequest); //добавляем запрос в очередь, чтобы начать работу с ним и получить данные

            //Теперь, так или иначе, пользователь получил инфу по оценке (USER_ISRATE = true)
            WelcomeActivity.USER_ISRATE = true;
            rateAppDialog2.dismiss();
        });
    }
    //-------ALL def sub-functions (ДИАЛОГОВОЕ ОКНО "оцените приложение" ------------------------------------------------

    //TaskListAdapter (setup ListView with all tasks) ----------------------------------------------------
    private class TaskListAdapter extends BaseAdapter {

        //get size of the list (task type list size)
        @Override
        public int getCount() {
            return TASK_TYPE.size();
        }

        //get the item(row)
        @Override
        public Object getItem(int position) {
            return TASK_TYPE.get(position);
        }

        // get item(row) id
        @Override
        public long getItemId(int position) {
            return position;
        }

        //get the view/each row
        //position: row position in the Listview
        //convertView: present view on the screen, so that we can reuse this control
        //parent: parent view. listview in our case
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            //If the control is null (first time we're loading this control), inflate it;
            //else, get the ViewHolder object from the convertView
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.tasks, null);
                holder.imageAvatar = convertView.findViewById(R.id.imageIcon); //картинка аватарки
                holder.textType_task = convertView.findViewById(R.id.txt_typeTask); //текст типа задания
                holder.textView_dateTime = convertView.findViewById(R.id.txt_dateTime); //дата и время добавления задания
                holder.textReady_task = convertView.findViewById(R.id.txt_readyCNT); //сколько уже получено по заданию
                holder.textFinish_task = convertView.findViewById(R.id.txt_finishCNT); //количество, которое нужно получить до окончания задания
                holder.image_ready = convertView.findViewById(R.id.imageReady); //иконка готовности задания
                holder.image_click = convertView.findViewById(R.id.imageClick); //иконка нажатия (отображается, если задание одно)

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //иконку нажатия показываем, только если заданий не больше одного
            if (TASK_TYPE.size() > 1)
                holder.image_click.setVisibility(View.INVISIBLE);
            else
                holder.image_click.setVisibility(View.VISIBLE);

            //Get each (publication) model from the arraylist (task_type) and bind/присваиваем its data to the views
            if (TASK_TYPE.get(position).equals("0")) { //задание на лайки пользователю
                holder.textType_task.setText("Получено лайков");
                TasksActivity.TEXT_TYPE = "Лайки на публикацию";
                holder.imageAvatar.setImageResource(R.drawable.icon_task_1);
            } else { //задание на получение новых подписчиков пользователю
                holder.textType_task.setText("Получено подписчиков");
                TasksActivity.TEXT_TYPE = "Получить подписчиков";
                holder.imageAvatar.setImageResource(R.drawable.icon_task_2);
            }

            holder.textReady_task.setText(TASK_LIKES_READY.get(position));
            holder.textFinish_task.setText(TASK_LIKES_FINISH.get(position));

            int readyCount = Integer.parseInt(TASK_LIKES_READY.get(position));
            int finishCount = Integer.parseInt(TASK_LIKES_FINISH.get(position));
            if (readyCount >= finishCount)
                holder.image_ready.setVisibility(View.VISIBLE);
            else
                holder.image_ready.setVisibility(View.INVISIBLE);

            holder.textView_dateTime.setText(TASK_DATE.get(position) + " (" + TASK_TIME.get(position) + ")");

            //Обработчик нажатий на аватар задания (чтобы можно было открыть на широком экране)
            holder.imageAvatar.setOnClickListener((v) -> {
                //переход на страницу полноэкранного просмотра задания
                Intent to_full = new Intent(TasksActivity.this, TaskFullScreenActivity.class);
                //задаем для полноэкранной Activity 4 параметра: ссылка на публикацию, сколько готово данных, сколько получим всего и тип задания
                to_full.putExtra("publication", TASK_PUBLICATION.get(position));
                to_full.putExtra("ready", TASK_LIKES_READY.get(position));
                to_full.putExtra("finish", TASK_LIKES_FINISH.get(position));
                to_full.putExtra("type", (TASK_TYPE.get(position).equals("0") ? "Лайки на публикацию" : "Получено подписчиков"));
                startActivity(to_full);
            });

            return convertView;
        }

        //ViewHolder - Item for ListView
        //This class contains all the views in list view
        class ViewHolder {
            ImageView imageAvatar; //картинка аватарки
            TextView textType_task; //текст типа задания
            TextView textView_dateTime; //дата и время добавления задания
            TextView textReady_task; //сколько уже получено по заданию
            TextView textFinish_task; //количество, которое нужно получить до окончания задания
            ImageView image_ready; //иконка готовности задания
            ImageView image_click; //иконка нажатия (отображается, если задание одно)
        }
    }
    //TaskListAdapter (setup ListView with all tasks - "tasks.xml") -------------------------------------------------------

    //---DeleteSnackListener (кнопка "Да" во всплывающем снизу окне: удаляет выбранное задание) --------------------------------------------------------------------------------------------------------
    private class DeleteSnackListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            final RequestQueue requestQueue = Volley.newRequestQueue(TasksActivity.this);
            StringRequest postRequest = new StringRequest(Request.Method.POST, "http://tasks-api.example/app/tasks.php",
                    response -> {
                        //СНОВА ПРОВЕРКА!!!! ---------------------------------------------
                        if (DEL_POS >= 0 && LISTVIEW.getAdapter().getCount() > 0 && TASK_TYPE.size() > DEL_POS
                                && LISTVIEW.getAdapter().getCount() > DEL_POS && TASK_TYPE.size() == LISTVIEW.getAdapter().getCount()) {

                            //Удаляем задание из всех списков (по позиции)
                            TASK_TYPE.remove(DEL_POS);
                            TASK_ID.remove(DEL_POS);
                            TASK_PUBLICATION.remove(DEL_POS);
                            TASK_DATE.remove(DEL_POS);
                            TASK_TIME.remove(DEL_POS);
                            TASK_LIKES_READY.remove(DEL_POS);
                            TASK_LIKES_FINISH.remove(DEL_POS);

                            //Обновляем список и показываем сообщение об удалении задания---------------------------
                            listAdapter.notifyDataSetChanged();
                            Snackbar.make(findViewById(android.R.id.content), "Задание успешно удалено!", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();

                            //Обновляем количество заданий
                            if (TASK_TYPE.size() == 0) { //отображаем сообщение, если заданий не осталось
                                SadIcon.setVisibility(View.VISIBLE);
                                SadText.setVisibility(View.VISIBLE);
                                toolbar.setSubtitle("Подробная информация");
                            } else {
                                SadIcon.setVisibility(View.INVISIBLE);
                                SadText.setVisibility(View.INVISIBLE);
                                toolbar.setSubtitle("Всего заданий: " + LISTVIEW.getAdapter().getCount());
                            }
                        }
                        requestQueue.stop();
                    },
                    error -> {
                        Snackbar.make(findViewById(android.R.id.content), "Ошибка удаления задания!", Snackbar.LENGTH_SHORT)
                                .setAction("Action", null).show();
                        requestQueue.stop();
                    }
            ) {
                @Override
                protected Map<String, String> getParams()  {
                    Map<String, String> map = new HashMap<>();
                    map.put("action", "del_task"); //удаляем задание по номеру
                    map.put("num", DEL_NUM);
                    map.put("version", "2.6");
                    map.put("signature", WelcomeActivity.getRandomString()); //случайная сигнатура
                    return map;
                }
            };
            requestQueue.add(postRequest);
        }
    }
    //---DeleteSnackListener (кнопка "Да" во всплывающем снизу окне: удаляет выбранное задание) --------------------------------------------------------------------------------------------------------
}
