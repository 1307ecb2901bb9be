# Stage 19: campaign 3, level 5.
# Format: see unnamed.MapLoader.
size 12 20
theme 17
gold 380
keep 4 7
midrow 10
row ############
row ############
row ############
row ############
row ############
row ############
row ############
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
path 7 20 0 -2 -5 0 0 -4 9 0 0 -3 -2 0 0 -4
path 12 9 -2 0 0 2 -1 0 0 -4
prop 0 9 70
prop 11 16 71
prop 4 15 73
prop 9 19 77
prop 3 10 75
prop 6 11 72
wave 0 4 30
wave 3 3 36
wave 1 5 24
wave 5 2 30
wave 2 5 36
wave 6 2 30
wave 0 7 30
wave 3 6 36
wave 1 8 24
wave 5 4 30
wave 7 1 60
wave 8 1 60
